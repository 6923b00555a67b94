/*
 * Wraps a content URI from the ContentResolver in two parts. One is an input stream that supports
 * mark and reset; the other, only when writing is allowed, is an output channel that can seek. The
 * read descriptor and the read-write descriptor are opened separately, and each stream works on
 * its own channel, so input and output positions move independently. The owner must call close,
 * which closes the streams before their descriptors.
 */
package com.dalvevan.utils;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public final class SafFileAccess {
  private final InputStream input;
  private RecordChannel output;

  private final ParcelFileDescriptor inputDescriptor;
  private final ParcelFileDescriptor outputDescriptor;

  private final RandomAccessFile randomAccessFile;

  public SafFileAccess(Context context, Uri uri, boolean mayWrite) {
    try {
      if (mayWrite) {
        outputDescriptor = context.getContentResolver().openFileDescriptor(uri, "rw");
        FileDescriptor fdo = outputDescriptor.getFileDescriptor();
        FileOutputStream fos = new FileOutputStream(fdo);
        output = new SeekableFileOutput(fos);
      } else {
        outputDescriptor = null;
        output = null;
      }
      inputDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
      FileDescriptor fdi = inputDescriptor.getFileDescriptor();
      FileInputStream fin = new FileInputStream(fdi);
      input = new MarkableFileInput(fin);
      randomAccessFile = null;
    } catch (Throwable thrown) {
      // Any failure while opening, including checked ones such as FileNotFoundException, reaches
      // the caller as the original exception.
      throw rethrow(thrown);
    }
  }

  public final void close() throws IOException {
  if (randomAccessFile != null)
    randomAccessFile.close();
    input.close();
    // output is null when the object was opened without write access.
    if (output != null)
      output.close();
    if (inputDescriptor != null)
      inputDescriptor.close();
    if (outputDescriptor != null)
      outputDescriptor.close();
  }

  public final InputStream getInput() {
    return input;
  }

  public final RecordChannel getOutput() {
    return output;
  }

  // Rethrows any exception, checked ones included, without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site, so the compiler asks for no throws
    // clause. The return type lets callers write throw rethrow(...) so the compiler sees that the
    // branch ends.
    throw (T) thrown;
  }

  private final class MarkableFileInput extends FilterInputStream {

    private long markPosition = -1;
    private final FileChannel channel;

    public MarkableFileInput(FileInputStream fin) {
      super(fin);
      FileChannel channel = fin.getChannel();
      this.channel = channel;
    }

    @Override
    public synchronized void mark(int readlimit) {
      // The read limit is ignored because the mark is a channel position, not buffered data. If
      // the position cannot be read, the mark is cleared to -1 and a later reset fails.
      long p = -1;
      try {
        p = channel.position();
      } catch (IOException e) {
        // do nothing
      }
      markPosition = p;
    }

    @Override
    public synchronized void reset() throws IOException {
      if (markPosition == -1)
        throw new IOException("not marked");
      // Moving the channel also moves the wrapped FileInputStream, because both share one file
      // position.
      channel.position(markPosition);
    }

    @Override
    public boolean markSupported() {
      return true;
    }
  }

  private final class SeekableFileOutput implements RecordChannel {
    private final FileChannel channel;
    private final OutputStream stream;

    public SeekableFileOutput(FileOutputStream fos) {
      this.stream = fos;
      FileChannel channel = fos.getChannel();
      this.channel = channel;
    }

    @Override
    public void seek(long position) throws IOException {
      channel.position(position);
    }

    public void close() throws IOException {
      channel.close();
      stream.close();
    }

    public void flush() throws IOException {
      stream.flush();
    }

    public long position() throws IOException {
      return channel.position();
    }

    public long size() throws IOException {
      return channel.size();
    }

    public void write(byte[] input) throws IOException {
      stream.write(input);
    }
  }
}
