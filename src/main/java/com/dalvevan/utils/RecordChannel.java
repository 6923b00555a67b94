/*
 * Defines a random-access byte output: callers move with seek, read position and size, write byte
 * arrays, and flush before close.
 */
package com.dalvevan.utils;

import java.io.IOException;

/** A seekable output a record file is written through. */
public interface RecordChannel {
    void seek(long position) throws IOException;

    long position() throws IOException;

    long size() throws IOException;

    void write(byte[] data) throws IOException;

    void flush() throws IOException;

    void close() throws IOException;
}
