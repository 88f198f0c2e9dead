package com.syrovia.bluetooth;

import com.syrovia.common.DzLog;

import java.io.IOException;
import java.io.InputStream;

public abstract class SocketReader {
    public static final DzLog Log = DzLog.getLog("Bluetooth.SocketReader");

    protected final InputStream stream;
    private final Thread thread;

    public SocketReader(InputStream stream) {
        this(stream, 8);
    }

    public SocketReader(InputStream stream, int priority) {
        this.stream = stream;
        // The reading thread is made here and started by start(), once the subclass is built, so
        // that bytes already waiting in the stream, or its end, reach initialized fields. It reads
        // one byte per call. Priority defaults to 8, above normal.
        thread = new Thread() {
            @Override
            public void run() {
                try {
                    for(;;) {
                        int data = SocketReader.this.stream.read();
                        if(data < 0) {
                            Log.i("read() return -1.");
                            break;
                        }
                        receiveByte((byte)data);
                    }
                } catch(IOException t) {
                    Log.i("read() exception!");
                }
                // Reached after end of stream or an IOException. A runtime exception from
                // receiveByte ends the thread without this call.
                onStreamEnd();
            }
        };
        thread.setPriority(priority);
    }

    public void start() {
        thread.start();
    }

    protected abstract void receiveByte(byte data);

    protected abstract void onStreamEnd();
}
