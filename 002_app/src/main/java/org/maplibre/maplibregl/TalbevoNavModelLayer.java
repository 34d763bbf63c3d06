/*
 * Draws a 3D model on the map through a native custom layer. add loads the native library once per
 * process, builds a native host from the mesh and inserts a CustomLayer with a fixed id.
 * setBodyTint and setPose forward to that host and do nothing until add has succeeded. remove
 * clears the handle and the flag before removing the layer, so tint and pose calls become no-ops
 * even if removal fails.
 */
package org.maplibre.maplibregl;

import android.util.Log;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.CustomLayer;

public final class TalbevoNavModelLayer {

    private static final String LAYER_ID = "talbevo-nav-model";
    private static final String TAG = "TalbevoNavModelLayer";
    public static boolean libraryLoaded;
    public boolean added;
    public long nativeHandle;

    private static native long nativeCreateHost(float[] vertices, int[] indices, int vertexCount, float yawOffsetRad, float scale);

    private static native long nativeCreateNoopHost();

    private static native void nativeSetBodyTint(long handle, float r, float g, float b, boolean enabled);

    private static native void nativeSetPose(long handle, double latitude, double longitude, float headingDeg, boolean visible);

    public final void add(Style map, float[] vertices, int[] indices, int vertexCount, float yawOffsetRad, float scale) {
        if (this.added) {
            return;
        }
        // A null or empty vertex or index array is rejected before the native library is touched.
        if (vertices == null || vertices.length == 0 || indices == null || indices.length == 0) {
            Log.e(TAG, "add: empty mesh");
            return;
        }
        try {
            // Locking on the class makes concurrent first adds load the library only once. The
            // static flag is shared by every instance.
            synchronized (TalbevoNavModelLayer.class) {
                if (!libraryLoaded) {
                    System.loadLibrary("talbevo_nav_model");
                    libraryLoaded = true;
                }
            }
            long hostPtr = nativeCreateHost(vertices, indices, vertexCount, yawOffsetRad, scale);
            // Zero means the native side made no host. Nothing is added and added stays false, so
            // add can be retried.
            if (hostPtr == 0) {
                Log.e(TAG, "nativeCreateHost returned null pointer");
                return;
            }

            CustomLayer layer = new CustomLayer(LAYER_ID, hostPtr);
            map.addLayer(layer);

            // The handle and the flag are set only after addLayer returns, so an exception from
            // addLayer leaves the object unadded and retryable.
            this.nativeHandle = hostPtr;
            this.added = true;
            Log.i(TAG, "3D model CustomLayer added");
        } catch (Throwable e) {
            Log.e(TAG, "add: native 3D model layer setup failed; falling back to flat puck", e);
        }
    }

    public final void remove(Style map) {
        if (!this.added) {
            return;
        }
        this.nativeHandle = 0;
        this.added = false;
        try {
            map.removeLayer(LAYER_ID);
        } catch (Throwable e) {
            Log.e(TAG, "remove: removeLayer failed", e);
        }
    }

    public final void setBodyTint(float r, float g, float b, boolean solid) {
        if (!this.added || this.nativeHandle == 0) {
            return;
        }
        nativeSetBodyTint(this.nativeHandle, r, g, b, solid);
    }

    public final void setPose(double latitude, double longitude, float headingDeg, boolean visible) {
        if (!this.added || this.nativeHandle == 0) {
            return;
        }
        nativeSetPose(this.nativeHandle, latitude, longitude, headingDeg, visible);
    }
}
