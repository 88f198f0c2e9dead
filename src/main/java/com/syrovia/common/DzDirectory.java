package com.syrovia.common;

/**
 * Directory helpers of the printer library.
 */
public abstract class DzDirectory {
    /**
     * The directory with a trailing separator.
     */
    public static String safePath(String dir) {
        return DzFile.getSafePath(dir);
    }
}
