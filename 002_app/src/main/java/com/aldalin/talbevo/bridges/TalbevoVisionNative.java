package com.aldalin.talbevo.bridges;

import java.nio.ByteBuffer;

/** JNI entry points of the native vision library "kxcore". */
public final class TalbevoVisionNative {
    /** True once the library is loaded in this process. */
    public static volatile boolean loaded;

    private TalbevoVisionNative() {}

    /** Loads the library once; throws UnsatisfiedLinkError when it can't be loaded. */
    public static synchronized void ensureLoaded() {
        if (loaded) return;
        System.loadLibrary("kxcore");
        loaded = true;
    }

    /** A new native session for frames of inputSize, or 0 when it can't be made. */
    public static native long nativeCreate(int inputSize);

    /** One vision pass over the frame in buffer; 0 on success, otherwise a status code. */
    public static native int nativeProcessFrame(long handle, ByteBuffer buffer, int mode, int frameIndex, long timestampNs);

    public static native void nativeDestroy(long handle);
}
