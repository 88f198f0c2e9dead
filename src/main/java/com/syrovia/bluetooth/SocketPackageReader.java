/*
 * Frames the bytes that the base reader thread delivers one at a time through receiveByte. Bytes
 * pile up in a 512-byte buffer. An installed data callback gets first claim on them. Otherwise a
 * buffer led by DataPackage.DEVICE_TO_HOST_DATA_START is parsed as a DataPackage and passed to
 * onPackage, while printable text ended by NUL, CR or LF goes to onCommand. ignoreUntil holds the
 * timing state between calls, and any framing error clears the buffer and starts a quiet period.
 */
package com.syrovia.bluetooth;

import android.os.SystemClock;
import android.text.TextUtils;

import com.syrovia.common.DzArrays;
import com.syrovia.common.DzInteger;
import com.syrovia.common.DzString;
import com.syrovia.data.DataPackage;

import java.io.InputStream;
import java.io.InvalidObjectException;

public abstract class SocketPackageReader extends SocketReader{
    public interface OnDataCallback {
        int onData(byte[] data, int pos, int count);
    }
    
    /**
     * The size matches the 512-byte limit enforced in parseByte.
     */
    protected final byte[] buffer = new byte[512];
    protected int bufferLength = 0;
    protected OnDataCallback dataCallback = null;

    /**
     * Positive means a packet is in progress and this uptime is its deadline. Negative means
     * incoming bytes are dropped until the negated uptime. Zero means idle.
     */
    protected long ignoreUntil = 0;

    public SocketPackageReader(InputStream stream, int priority) {
        super(stream, priority);
    }

    public SocketPackageReader(InputStream stream) {
        super(stream);
    }

    public void clearBuffer() {
        bufferLength = 0;
    }

    public void setOnDataCallback(OnDataCallback callback) {
        dataCallback = callback;
        // Bytes buffered before the callback was set are offered to it at once.
        consumeBuffer();
    }

    @Override
    protected void receiveByte(byte data) {
        final long currentTime = SystemClock.uptimeMillis();
        // Example: with a deadline of 10000, a byte at 10500 drops the partial packet and itself,
        // and ignoreUntil becomes -11500. A byte at 11200 is dropped and moves it to -12200. A
        // byte at 12300 is parsed. A byte arriving more than 1 s after the deadline is parsed
        // after the buffer is cleared.
        if(ignoreUntil != 0) {
            if(ignoreUntil > 0) {
                // 正在读数据，如果超出指定时间，则丢弃缓存中数据
                if(currentTime >= ignoreUntil) {
                    if(bufferLength != 0) {
                        Log.e("Ignored data: " + DzArrays.toString(buffer, 0, bufferLength));
                        bufferLength = 0;
                    }

                    // 超时后1秒内收到的数据被忽略，并在之后1秒内不再接收数据
                    if(currentTime < ignoreUntil + 1000) {
                        Log.e("Ignored data: 0x" + DzInteger.toHexString(data));
                        ignoreUntil = -(currentTime + 1000);
                        return;
                    }
                }
            } else {
                // 忽略数据，直到指定时间
                if(currentTime < -ignoreUntil) {
                    Log.e("Ignored data: 0x" + DzInteger.toHexString(data));
                    // Each ignored byte extends the quiet period, so a steady stream stays ignored
                    // until a 1-second gap.
                    ignoreUntil = -(currentTime + 1000);
                    return;
                }
            }
        }

        // The 10-second deadline is reset on every accepted byte, so it measures the gap since the
        // latest byte.
        if (parseByte(data)) {
            if(bufferLength > 0) {
                // 开始接收数据包，检查10秒钟是否结束。
                ignoreUntil = currentTime + 10000;
            } else {
                ignoreUntil = 0;
            }
        } else {
            // 发生错误数据，需要重新识别后续数据包的开始
            ignoreUntil = -(currentTime + 1000);
            bufferLength = 0;
        }
    }

    /**
     * 读取一个字节的数据
     *
     * @param data：读取到的一个字节
     * @return：true表示数据格式正常，false表示发生错误
     */
    protected boolean parseByte(byte data) {
        do {
            // Checked before storing, so the 513th byte of one unfinished packet fails.
            if (bufferLength >= 512) {
                Log.e("Package exceeds max package size!");
                return false;
            }

            buffer[bufferLength++] = data;
            if (dataCallback != null) {
                // A negative callback return, or a callback that drained the buffer, ends handling
                // of this byte. Any bytes left over fall through to normal parsing.
                if (consumeBuffer()) {
                    return true;
                }
                else if (bufferLength <= 0) {
                    return true;
                }
            }

            try {
                if (buffer[0] == DataPackage.DEVICE_TO_HOST_DATA_START) {
                    // 可能是通信数据包
                    DataPackage pack = DataPackage.valueOf (buffer, 0, bufferLength);
                    // A null result leaves the bytes buffered until more arrive; an
                    // InvalidObjectException marks the packet as bad.
                    if (pack != null) {
                        if (Log.vEnabled())
                            Log.v ("onReadPackage: " + DzArrays.toString (buffer, 0, bufferLength));
                        try {
                            onPackage (pack);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Handler exceptions are printed and do not stop reading.
                        bufferLength = 0;
                    }
                }
                else if (buffer[0] < 0 || buffer[0] >= 127) {
                    // Leading bytes of 0x80 and above (negative as a signed byte) and 127 are
                    // rejected.
                    Log.e("Invalid leading byte: " + DzArrays.toString(buffer, 0, bufferLength));
                    return false;
                }
                else if(data == 0
                || data == '\r'
                || data == '\n') {
                    do {
                        // A terminator with nothing before it is simply discarded.
                        if(bufferLength <= 1) {
                            break;
                        }
                        String m = DzString.createStringWithTailZero(buffer, 0, bufferLength);
                        // A null string fails the parse; text that is empty after trimming is
                        // dropped without calling onCommand.
                        if(m == null) {
                            Log.e("Invalid command: " + DzArrays.toString (buffer, 0, bufferLength));
                            return false;
                        }
                        m = m.trim();
                        if (TextUtils.isEmpty (m))
                            break;
                        if (Log.vEnabled ())
                            Log.v ("onReadCommand: " + m);

                        try {
                            onCommand (m);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while(false);
                    // Reached by every break as well, so the buffer is reset after every
                    // terminator.
                    bufferLength = 0;
                }
                return true;
            } catch (InvalidObjectException e) {
                // 通信数据包解析失败
            }
        } while (false);
        Log.e ("Invalid package: " + DzArrays.toString (buffer, 0, bufferLength));
        return false;
    }

    protected boolean consumeBuffer() {
        int n = 0;
        int consumed = 0;
        while(n < bufferLength) {
            consumed = 0;
            if (dataCallback != null) {
                // The callback receives the current offset and the buffer length, and returns how
                // many bytes it took.
                consumed = dataCallback.onData(buffer, n, bufferLength);
            }

            // Zero stops the loop with the rest kept; a negative value also stops it and makes the
            // method return true. With no callback, nothing is consumed.
            if(consumed <= 0) {
                break;
            }

            n += consumed;
        }

        if(n > 0) {
            if(n < bufferLength) {
                // Moves the unconsumed tail to the front. For example, with 10 bytes where the
                // callback takes 4 and then 0, 6 bytes remain.
                DzArrays.copyTo(buffer, 0, buffer, n, bufferLength);
                bufferLength -= n;
            } else {
                bufferLength = 0;
            }
        }
        // 回调返回负数表示要求提前结束
        return consumed < 0;
    }

    /**
     * 接收到打印机发送的一条完整命令
     *
     * @param command: 接收到的一条完整命令，已去除首尾空白
     */
    protected abstract void onCommand(String command);

    /**
     * 接收到打印机发送的一条结构化信息数据
     *
     * @param pack: 打印机发送过来的一条结构化数据数据
     */
    protected abstract void onPackage(DataPackage pack);
}
