package com.dalvevan.telecardian.client.utils;

import com.dalvevan.utils.RecordChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Single-writer ring buffer. Positions are absolute byte counts kept as long and mapped into the
 * array modulo capacity. A reader blocks on this object's monitor until data arrives or the end of
 * stream is signalled.
 */
public class CircularByteBuffer {
    private final int capacity;
    private final byte[] buffer;
    /**
     * Highest absolute position ever written, not the number of bytes held. A reader's available
     * count is written minus its readPosition.
     */
    private long written;
    /**
     * Position below which clear discarded the bytes; readers behind it jump to it.
     */
    private long cleared;
    /**
     * Count of signalEof calls; each reader returns -1 once for each signal it has not yet seen.
     */
    private int eofCount;

    public CircularByteBuffer(int capacity) {
        if (capacity < 0)
            throw new IllegalArgumentException("Capacity: " + capacity);
        this.buffer = new byte[capacity];
        this.capacity = capacity;
    }

    /**
     * Check boundary violations.
     *
     * @param c    the total length.
     * @param off  the start position.
     * @param len  the end position.
     */
    private static void checkBounds(long c, long off, long len) {
        // Only a negative start or a negative count (end below start) is rejected. The total
        // length c appears only in the message.
        if (off < 0) {
            throw new ArrayIndexOutOfBoundsException(
                    "start < 0 || end > len. " + "start=" + off + ", end=" + len + ", len=" + c);
        }
        if (off > len) {
            throw new IllegalArgumentException("start > end: " + off + " > " + len);
        }
    }

    private synchronized long getSize() {
        return written;
    }

    /**
     * The count is raised before notifyAll, so the waiting readers see it on wake-up. notifyAll
     * wakes every waiting reader.
     */
    public void signalEof() {
        synchronized (CircularByteBuffer.this) {
            eofCount++;
            CircularByteBuffer.this.notifyAll();
        }
    }

    public synchronized void clear() {
        cleared = written;
    }

    public CircularByteBufferIn getInputStream() {
        return new CircularByteBufferIn();
    }

    public CircularByteBufferOut getOutputStream() {
        return new CircularByteBufferOut();
    }

    public class CircularByteBufferIn extends InputStream {
        /**
         * Current read position.
         */
        private long readPosition;

        /**
         * The mark position. Either set by mark(int) or defaults to 0.
         */
        private long markPosition = 0;

        /**
         * The signalEof count this reader has already reported.
         */
        private int eofSeen = eofCount;

        private CircularByteBufferIn() {
        }

        @Override
        public int available() {
            // Assumes the writer is never more than Integer.MAX_VALUE bytes ahead of this reader.
            if (readPosition < cleared) readPosition = cleared;
            return (int) (getSize() - readPosition);
        }

        @Override
        public void mark(int readlimit) {
            // readlimit is ignored. If more than capacity bytes are written after the mark, a read
            // after reset throws, because that data has been overwritten.
            markPosition = readPosition;
        }

        @Override
        public int read() throws IOException {
            byte[] bb = new byte[1];
            int count = this.read(bb, 0, 1);
            if (count > 0) {
                return bb[0] & 0xFF;
            }
            return -1;
        }

        @Override
        public boolean markSupported() {
            return true;
        }

        @Override
        public synchronized void reset() {
            readPosition = markPosition;
        }

        @Override
        public long skip(long n) {
            // Counts of zero or less move nothing and are returned as given. Larger counts are
            // clipped to the available bytes.
            if (n > 0) {
                long offset = available();
                if (n > offset) {
                    n = offset;
                }
                readPosition += n;
            }
            return n;
        }

        @Override
        public void close() {
        }

        @Override
        public int read(byte[] buff, int bytesOffset, int bytesCount)
                throws IOException {

            checkBounds(buff.length, bytesOffset, bytesOffset + bytesCount);
            synchronized (CircularByteBuffer.this) {
                // wait until data arrives or end of stream is signalled
                for (; ; ) {
                    if (available() == 0) {
                        try {
                            // A signalEof made before or during this wait ends this reader's
                            // read once no data is left; every reader sees each signal once, so
                            // later reads wait again. A wake-up caused by a write makes the loop
                            // re-check available. Interrupts are printed and the wait resumes.
                            if (eofSeen != eofCount) {
                                eofSeen = eofCount;
                                return -1;
                            }
                            CircularByteBuffer.this.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }

            }
            synchronized (CircularByteBuffer.this) {
                long mSize = written;
                long mPosition = readPosition;
                checkBounds(mSize, mPosition, bytesCount + mPosition);

                int mShift = (int) (readPosition % capacity);
                int toCopyCount = available();
                // The reader is more than capacity behind, so its unread bytes were overwritten.
                // It jumps to the newest position so the next read gets fresh data, and this call
                // throws.
                if (toCopyCount > capacity) {
                    readPosition = mSize;
                    throw new IOException("TCircularStream Error (mSize - mPosition) > mCapacity");
                }
                if (toCopyCount > bytesCount)
                    toCopyCount = bytesCount;

                // Example: capacity 8, readPosition 14 gives mShift 6 and partialCopyCount 2.
                // Reading 5 bytes copies buffer[6..7], then buffer[0..2].
                int partialCopyCount = capacity - mShift;
                if (partialCopyCount >= toCopyCount) {
                    System.arraycopy(CircularByteBuffer.this.buffer, mShift, buff, bytesOffset, toCopyCount);
                } else {
                    System.arraycopy(CircularByteBuffer.this.buffer, mShift, buff, bytesOffset, partialCopyCount);

                    System.arraycopy(CircularByteBuffer.this.buffer, 0, buff, bytesOffset + partialCopyCount, toCopyCount - partialCopyCount);
                }
                readPosition += toCopyCount;
                // May be fewer than requested. Never 0 for a positive count, since the loop above
                // waits for data.
                return toCopyCount;
            }
        }
    }

    /**
     * Each output stream keeps its own writePosition. The writer never waits for readers, so bytes
     * older than capacity are overwritten.
     */
    public class CircularByteBufferOut extends OutputStream implements RecordChannel {
        private long writePosition;

        private CircularByteBufferOut() {
        }

        @Override
        public void seek(long position) {
            // Not checked against written. Rewinding lets later writes replace bytes readers may
            // not have consumed yet.
            writePosition = position;
        }

        @Override
        public long position() {
            return writePosition;
        }

        @Override
        public long size() {
            return getSize();
        }

        @Override
        public void write(int value) throws IOException {
            byte[] data = new byte[1];
            data[0] = (byte) value;
            write(data);
        }

        public void write(byte[] source, int bytesOffset, int bytesCount) throws IOException {
            checkBounds(source.length, bytesOffset, bytesOffset + bytesCount);
            // A single write larger than the buffer would wrap onto its own bytes.
            if (bytesCount > capacity)
                throw new IOException("TCircularStream Error Count > mCapacity");
            synchronized (CircularByteBuffer.this) {
                long mLenAfterCopy = writePosition + bytesCount;
                // written only grows, so rewriting an earlier range does not hide later data from
                // readers.
                if (mLenAfterCopy > written)
                    written = mLenAfterCopy;
                // Example: capacity 8, writePosition 6, 5 bytes gives 2 bytes at [6..7] and 3 at
                // [0..2].
                int _mPosShift = (int) (writePosition % capacity);
                int partialCopyCount = capacity - _mPosShift;
                if (bytesCount <= partialCopyCount) {
                    System.arraycopy(source, bytesOffset, buffer, _mPosShift, bytesCount);
                } else {
                    System.arraycopy(source, bytesOffset, buffer, _mPosShift, partialCopyCount);
                    System.arraycopy(source, bytesOffset + partialCopyCount, buffer, 0, bytesCount - partialCopyCount);
                }
                writePosition = mLenAfterCopy;
                // Wakes all blocked readers.
                CircularByteBuffer.this.notifyAll();
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
