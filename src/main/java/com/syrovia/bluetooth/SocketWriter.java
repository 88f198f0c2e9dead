/*
 * Thin wrapper that forwards writes and flushes to an OutputStream. It adds a single-byte write
 * through a one-element array and a count-only write that starts at offset 0; IOExceptions
 * propagate to the caller.
 */
package com.syrovia.bluetooth;

import java.io.IOException;
import java.io.OutputStream;

public class SocketWriter {
    protected final OutputStream stream;

    public SocketWriter(OutputStream stream) {
        this.stream = stream;
    }

    public void write(byte value) throws IOException {
        byte[] buffer = new byte[1];
        buffer[0] = value;
        stream.write(buffer);
    }

    public void write(byte[] value) throws IOException {
        stream.write(value);
    }

    public void write(byte[] data, int count) throws IOException {
        stream.write(data, 0, count);
    }

    public void write(byte[] value, int offset, int length) throws IOException {
        stream.write(value, offset, length);
    }

    public void flush() throws IOException {
        stream.flush();
    }
}
