package com.syrovia.printer;

import com.syrovia.data.PackageBuffer;

/**
 * Something drawn as ESC/POS data, handed to ESCPOSPackage as its package list.
 */
public interface IAtESCPOS {
    PackageBuffer.PackageBufferList getBufferList();
}
