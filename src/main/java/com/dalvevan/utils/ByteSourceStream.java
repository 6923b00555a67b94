/*
 * Wraps a RandomAccessFile as an InputStream. Reading and skipping move the file's own pointer, so
 * the stream and any other user of the file share one position.
 */
package com.dalvevan.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/** Reads a RandomAccessFile from its current position as an InputStream. */
public class ByteSourceStream extends InputStream {
    private final RandomAccessFile file;

    public ByteSourceStream(RandomAccessFile file) {
        this.file = file;
    }

    @Override
    public int read() throws IOException {
        return file.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return file.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        // The skip is clamped to the bytes left and is never negative: length 100, pointer 90 and
        // n 50 skip 10.
        long skip = Math.max(0, Math.min(n, file.length() - file.getFilePointer()));
        file.seek(file.getFilePointer() + skip);
        return skip;
    }

    @Override
    public int available() throws IOException {
        // The remaining bytes, capped at Integer.MAX_VALUE for files larger than an int can count.
        return (int) Math.min(Integer.MAX_VALUE, file.length() - file.getFilePointer());
    }

    @Override
    public void close() throws IOException {
        // Closing the stream also closes the wrapped file.
        file.close();
    }
}
