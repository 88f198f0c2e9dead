/*
 * Byte buffers collect encoded packages. PackageBuffer is a fixed-size array filled from the
 * front, where usedLength marks the end of valid data and every push copies either all its bytes
 * or none. The typed push overloads build a DataPackage from their arguments and append its bytes.
 * PackageListBuffer links such buffers into a singly linked chain, and PackageBufferList keeps the
 * head and tail of that chain, adding a new tail buffer whenever the current tail cannot hold the
 * next item, so an item is never split across two buffers.
 */
package com.syrovia.data;

import com.syrovia.common.DzArrays;

/**
 * data package buffer
 *
 */
public class PackageBuffer {
    /**
     * Smallest capacity the copying constructor allocates, and the size of a default buffer.
     */
    public final static int BUFFER_DEFAULT_LENGTH = 1000;
    /**
     * Capacity is fixed at construction; only the first usedLength bytes hold data.
     */
    public final byte[] mBuffer;
    protected int usedLength = 0;

    public PackageBuffer() {
        this(BUFFER_DEFAULT_LENGTH);
    }

    public PackageBuffer(final int capacity) {
        mBuffer = new byte[capacity];
    }

    public PackageBuffer(final byte[] initBuf) {
        this(initBuf, 0);
    }

    /**
     * Capacity is the larger of length and 1000, and at most length bytes of initBuf are copied.
     * Example: a 200-byte initBuf with length 1500 gives a 1500-byte array holding 200 used bytes;
     * a null initBuf gives an empty buffer of that capacity, which PackageBufferList uses to size
     * new tail buffers.
     */
    public PackageBuffer(final byte[] initBuf, final int length) {
        this(length > BUFFER_DEFAULT_LENGTH ? length : BUFFER_DEFAULT_LENGTH);
        if (initBuf != null && length > 0) {
            int bl = (length > initBuf.length) ? initBuf.length : length;
            DzArrays.copyTo(mBuffer, 0, initBuf, 0, bl);
            usedLength = bl;
        }
    }

    /**
     * Returns the whole backing array, including the unused space past getBufLen().
     */
    public byte[] getBuffer() {
        return mBuffer;
    }

    public int getBufLen() {
        return usedLength;
    }

    public boolean push(byte[] buf) {
        if (buf == null) {
            return false;
        }

        return push(buf, buf.length);
    }

    public boolean push(byte[] buf, int bufLen) {
        if (buf == null) {
            return false;
        }
        // A negative length pushes nothing, and a length past the array end is cut to buf.length.
        bufLen = (bufLen < 0) ? 0 : Math.min(buf.length, bufLen);

        if (usedLength + bufLen > mBuffer.length) {   // no enough buffer to save data
            return false;
        }

        DzArrays.copyTo(mBuffer, usedLength, buf, 0, bufLen);
        usedLength += bufLen;

        return true;
    }

    public boolean push(DataPackage pkg) {
        if (pkg == null) return false;

        // The space check and the advance of usedLength use getPackageLen(), while the copied
        // bytes come from toBytes(); the two must agree in length.
        int pkgLen = pkg.getPackageLen();
        if (usedLength + pkgLen > mBuffer.length) {   // no enough buffer to save data
            return false;
        }

        DzArrays.copyTo(mBuffer, usedLength, pkg.toBytes());
        usedLength += pkgLen;

        return true;
    }

    public boolean push(byte val) {
        return push(new DataPackage(val));
    }

    public boolean push(byte val, byte[] dst) {
        return push(new DataPackage(val, dst));
    }

    public boolean push(byte val, byte[] dst, int maxLen) {
        return push(new DataPackage(val, dst, 0, maxLen));
    }

    public boolean push(byte val, byte[] dst, int offset, int maxLen) {
        return push(new DataPackage(val, dst, offset, maxLen));
    }

    public boolean push(byte val, byte arg0) {
        return push(new DataPackage(val, arg0));
    }

    public boolean push(byte val, byte arg0, byte arg1) {
        return push(new DataPackage(val, arg0, arg1));
    }

    public boolean push(byte val, short arg) {
        return push(new DataPackage(val, arg));
    }

    public boolean push(byte val, short arg, boolean isFirst1B_EBV) {
        return push(new DataPackage(val, arg, isFirst1B_EBV));
    }

    public boolean push(byte val, int arg) {
        return push(new DataPackage(val, arg));
    }

    public boolean pushEBV(byte val, short arg) {
        return push(new DataPackage(val, arg, true));
    }

    public int length() {
        return usedLength;
    }

    public int freeSpace() {
        return mBuffer.length - usedLength;
    }

    @Override
    public String toString() {
        return DzArrays.toString(mBuffer, 0, usedLength, DzArrays.HexSeperator.WithOx);
    }

    /**
     * One node of the chain; nextBuffer is set by the constructor or by PackageBufferList when it
     * appends a node.
     */
    public static class PackageListBuffer extends PackageBuffer {
        protected PackageListBuffer nextBuffer;

        public PackageListBuffer() {
            super();
            nextBuffer = null;
        }

        public PackageListBuffer(final int capacity) {
            super(capacity);
            nextBuffer = null;
        }

        public PackageListBuffer(final byte[] initBuf, final int length) {
            this(initBuf, length, null);
        }

        public PackageListBuffer(final byte[] initBuf, final int length, PackageListBuffer next) {
            super(initBuf, length);
            nextBuffer = next;
        }

        public PackageListBuffer next() {
            return nextBuffer;
        }
    }

    /**
     * Both fields are null for an empty list; otherwise tailBuffer is the last node reached from
     * headBuffer and the only one that new bytes go into.
     */
    public static class PackageBufferList {
        protected PackageListBuffer headBuffer;
        protected PackageListBuffer tailBuffer;

        public PackageListBuffer head() {
            return headBuffer;
        }

        public PackageListBuffer tail() {
            return tailBuffer;
        }

        /**
         * Counts the buffers in the chain, not the items pushed; several items can share one
         * buffer.
         */
        public int packageCount() {
            int c = 0;
            PackageListBuffer buf = head();
            while (buf != null) {
                c += 1;
                buf = buf.next();
            }
            return c;
        }

        public int totalLength() {
            int tl = 0;
            PackageListBuffer buf = head();
            while (buf != null) {
                tl += buf.length();
                buf = buf.next();
            }
            return tl;
        }

        public boolean isEmpty() {
            // Looks at every buffer in the chain.
            return totalLength() <= 0;
        }

        public void clear() {
            // Drops both references only; the buffers themselves keep their bytes.
            headBuffer = tailBuffer = null;
        }

        /**
         * The three parts are sized together so that a new buffer, when needed, holds all of them
         * and they stay next to each other. A failed part stops the remaining ones, but parts
         * already copied stay in the buffer.
         */
        public boolean push(byte[] cmd, byte[] dtCmd, byte[] dt) {
            int pkgLen = (cmd == null ? 0 : cmd.length)
                    + (dtCmd == null ? 0 : dtCmd.length)
                    + (dt == null ? 0 : dt.length);
            if (tailBuffer == null || pkgLen > tailBuffer.freeSpace()) {   // no enough buffer to save data
                // A null initBuf makes an empty buffer of capacity max(pkgLen, 1000); a 1200-byte
                // item gets a 1200-byte buffer, so the pushes below fit.
                PackageListBuffer pb = new PackageListBuffer(null, pkgLen);
                if (tailBuffer == null) {
                    headBuffer = tailBuffer = pb;
                } else {
                    // Links the new node after the old tail and makes it the tail; any free space
                    // left in earlier buffers stays unused.
                    tailBuffer = tailBuffer.nextBuffer = pb;
                }
            }

            return (cmd == null || tailBuffer.push(cmd))
                    && (dtCmd == null || tailBuffer.push(dtCmd))
                    && (dt == null || tailBuffer.push(dt))
                    ;
        }

        public boolean push(byte[] buf) {
            if (buf == null) {
                return false;
            }

            return push(buf, buf.length);
        }

        /**
         * Rejects null or zero-length arrays, caps bufLen at buf.length, and opens a new tail
         * buffer when the current one lacks room.
         */
        public boolean push(byte[] buf, int bufLen) {
            if (buf == null || buf.length <= 0) {
                return false;
            }
            int pkgLen = bufLen > buf.length ? buf.length : bufLen;

            if (tailBuffer == null || pkgLen > tailBuffer.freeSpace()) {   // no enough buffer to save data
                PackageListBuffer pb = new PackageListBuffer(null, pkgLen);
                if (tailBuffer == null) {
                    headBuffer = tailBuffer = pb;
                } else {
                    tailBuffer = tailBuffer.nextBuffer = pb;
                }
            }

            return tailBuffer.push(buf, pkgLen);
        }

        public boolean push(DataPackage pkg) {
            if (pkg == null) return false;

            byte[] buf = pkg.toBytes();

            return push(buf, buf.length);
        }

        public boolean push(byte val) {
            return push(new DataPackage(val));
        }

        public boolean push(byte val, byte[] dst) {
            return push(new DataPackage(val, dst));
        }

        public boolean push(byte val, byte[] dst, int maxLen) {
            return push(new DataPackage(val, dst, 0, maxLen));
        }

        public boolean push(byte val, byte[] dst, int offset, int maxLen) {
            return push(new DataPackage(val, dst, offset, maxLen));
        }

        public boolean push(byte val, byte arg0) {
            return push(new DataPackage(val, arg0));
        }

        public boolean push(byte val, byte arg0, byte arg1) {
            return push(new DataPackage(val, arg0, arg1));
        }

        public boolean push(byte val, short arg) {
            return push(new DataPackage(val, arg));
        }

        public boolean push(byte val, short arg, boolean isFirst1B_EBV) {
            return push(new DataPackage(val, arg, isFirst1B_EBV));
        }

        public boolean push(byte val, int arg) {
            return push(new DataPackage(val, arg));
        }

        public boolean pushEBV(byte val, short arg) {
            return push(new DataPackage(val, arg, true));
        }

        /**
         * Copies only the used bytes of pb, not its whole array.
         */
        public boolean push(PackageBuffer pb) {
            if (pb == null) return false;

            return push(pb.getBuffer(), pb.getBufLen());
        }

        /**
         * Appends a copy of each buffer's used bytes in chain order, so the buffer boundaries of
         * pbs may not be kept; on the first failed push it returns false and leaves earlier copies
         * in place.
         */
        public boolean push(PackageBufferList pbs) {
            if (pbs == null) return false;

            PackageListBuffer pb = pbs.head();
            while (pb != null) {
                if (!push(pb)) return false;

                pb = pb.next();
            }

            return true;
        }

        /**
         * Moves pbl's buffers onto the end of this list without copying them and leaves pbl empty,
         * so afterwards only this list refers to those nodes.
         */
        public void takeOver(PackageBufferList pbl) {
            // an empty list must not reset this list's tail
            if (pbl.headBuffer == null) {
                pbl.tailBuffer = null;
                return;
            }

            if (headBuffer == null) {
                headBuffer = pbl.headBuffer;
                tailBuffer = pbl.tailBuffer;
            } else {
                tailBuffer.nextBuffer = pbl.headBuffer;
                tailBuffer = pbl.tailBuffer;
            }

            pbl.headBuffer = pbl.tailBuffer = null;
        }
    }
}
