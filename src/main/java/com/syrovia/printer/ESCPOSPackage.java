/*
 * Builds a package list that starts with the optional density, speed, gap type, gap length and
 * motor mode commands, then appends the drawn ESC/POS buffers from the IAtESCPOS object. All work
 * happens in the constructor, and getBufferList returns the result.
 */
package com.syrovia.printer;

import android.os.Bundle;

import com.syrovia.data.PackageBuffer;

/**
 * 将打印参数与 ESC/POS 数据组合成打印数据包。
 *
 */
public class ESCPOSPackage {
    /**
     * 打印数据包列表。
     */
    protected final PackageBuffer.PackageBufferList bufferList = new PackageBuffer.PackageBufferList();

    public ESCPOSPackage(IAtESCPOS draw) {
        this(draw, null);
    }

    /**
     * A null bundle sends no options. Gap length is read only in 0.01 mm, with no pixel fallback.
     */
    public ESCPOSPackage(IAtESCPOS draw, Bundle bundle) {
        if (bundle != null) {
            int printDensity = bundle.getInt("PRINT_DENSITY", -1);
            if (printDensity >= 0 && printDensity <= 0xff) {
                bufferList.push((byte) 0x43, (byte) printDensity);
            }
            int printSpeed = bundle.getInt("PRINT_SPEED", -1);
            if (printSpeed >= 0 && printSpeed <= 0xff) {
                bufferList.push((byte) 0x44, (byte) printSpeed);
            }
            int gapType = bundle.getInt("GAP_TYPE", -1);
            if (gapType >= 0 && gapType <= 0xff) {
                bufferList.push((byte) 0x42, (byte) gapType);
            }
            int gapLength = bundle.getInt("GAP_LENGTH_01MM", -1);
            if (gapLength >= 0) {
                if (gapLength > 0x3FFF) {
                    int extend = Math.min(gapLength, 0x3FFFFF);
                    byte[] data = new byte[] {};
                    bufferList.push((byte) 0x45, data);
                } else {
                    bufferList.push((byte) 0x45, (short) gapLength, true);
                }
            }
            int motorMode = bundle.getInt("MOTOR_MODE", -1);
            if (motorMode >= 0 && motorMode <= 0xff) {
                bufferList.push((byte) 0x47, (byte) motorMode);
            }
        }

        // draw must not be null; its buffers follow the options.
        bufferList.push(draw.getBufferList());
    }

    /**
     * Null when nothing was pushed.
     */
    public PackageBuffer.PackageBufferList getBufferList() {
        return bufferList.isEmpty() ? null : bufferList;
    }
}
