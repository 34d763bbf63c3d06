package app.vision;

import app.obrilix.ValueMismatchSupplier;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Finds the camera id that delivers a wide panoramic frame by opening each candidate camera
 * and waiting for its first frame.
 */
public abstract class PanoProber {
    // Set to 1 once a completed sweep found no panoramic camera; later calls skip the sweep.
    public static final AtomicInteger noPanoFlag = new AtomicInteger(0);

    public static void closeCamera(Class<?> cls, Object camera, boolean preview) {
        // Stop runs only for a started preview. A failure in either step is logged and does not
        // block close.
        if (preview) {
            try {
                Method stop = cls.getDeclaredMethod(GltfLoader.lookupString(6));
                stop.setAccessible(true); stop.invoke(camera);
            } catch (Throwable t) { Logger.warn("TalbevoAvmPanoProber", "stopPreview failed: " + t.getMessage()); }
        }
        try {
            Method closeMethod = cls.getDeclaredMethod(GltfLoader.lookupString(7));
            closeMethod.setAccessible(true); closeMethod.invoke(camera);
        } catch (Throwable t) { Logger.warn("TalbevoAvmPanoProber", "close failed: " + t.getMessage()); }
    }

    /**
     * Returns the camera class, retrying after a reflective call on this class's loader when it
     * is not found at first; null if it stays unavailable.
     */
    public static Class<?> loadCameraClass() {
        String camName = GltfLoader.lookupString(0);
        try { return Class.forName(camName); }
        catch (ClassNotFoundException e) {
            try {
                ClassLoader loader = PanoProber.class.getClassLoader();
                // The result and any failure of this call are ignored. Only the retried
                // Class.forName decides the outcome.
                try { loader.getClass().getMethod(GltfLoader.lookupString(12), String.class).invoke(loader, GltfLoader.lookupString(2)); } catch (Throwable ignored) { }
                return Class.forName(camName);
            } catch (Throwable t) { Logger.warn("TalbevoAvmPanoProber", "camera class unavailable: " + t.getMessage()); return null; }
        }
    }

    /**
     * Opens one camera by reflection, binds the surface to it and starts it; null on failure, after
     * closing a camera that binding or starting failed on.
     * When the no-arg method is missing, a static overload taking the camera id is used instead.
     */
    public static Object openCamera(Class<?> cls, int cameraId, Surface surface) {
        Object camera = null;
        try {
            try {
                Constructor<?> ctor = cls.getDeclaredConstructor(int.class);
                ctor.setAccessible(true);
                camera = ctor.newInstance(cameraId);
                Method open = cls.getDeclaredMethod(GltfLoader.lookupString(3));
                open.setAccessible(true); Object opened = open.invoke(camera);
                // Only a Boolean false counts as failure; any other return value is treated as
                // opened.
                if (opened instanceof Boolean && !((Boolean) opened).booleanValue()) {
                    Logger.info("TalbevoAvmPanoProber", "open() returned false for cameraId=" + cameraId);
                    return null;
                }
            } catch (NoSuchMethodException ignored) {
                // Static overload taking the id; its return value becomes the camera object.
                Method open = cls.getDeclaredMethod(GltfLoader.lookupString(3), int.class);
                open.setAccessible(true); camera = open.invoke(null, cameraId);
            }
            if (camera == null) return null;

            Method setPreview = cls.getDeclaredMethod(GltfLoader.lookupString(4), Surface.class, int.class);
            setPreview.setAccessible(true);
            setPreview.invoke(camera, surface, 0);
            Method startPreview = cls.getDeclaredMethod(GltfLoader.lookupString(5));
            startPreview.setAccessible(true);
            startPreview.invoke(camera);
            return camera;
        } catch (Throwable t) {
            Logger.info("TalbevoAvmPanoProber", "open cameraId=" + cameraId + " failed: " + t.getMessage());
            if (camera != null) closeCamera(cls, camera, false);
            return null;
        }
    }

    /**
     * Returns the persisted or newly probed id of a camera whose first frame is non-black and at
     * least 5000 px wide, or -1 if there is none or the probe was cancelled.
     */
    public static int probePanoCameraId(Context mainContext, ValueMismatchSupplier isCancelled) {
        SharedPreferences cfg = mainContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

        // A persisted id always wins and skips both the session flag and the sweep. Only a PANO
        // result writes it.
        long persistedPanoId = cfg.getLong("flutter.talbevo_avm_probed_pano_id", -1L);
        if (persistedPanoId >= 0) {
            Logger.info("TalbevoAvmPanoProber", "using persisted probe result: cameraId=" + persistedPanoId);
            return (int) persistedPanoId;
        }

        // The flag is set only after a full sweep that was not cancelled, so a cancelled sweep is
        // retried next call.
        if (noPanoFlag.get() == 1) {
            Logger.info("TalbevoAvmPanoProber", "probe already found no pano this session — skipping re-sweep");
            return -1;
        }
        java.util.List<Integer> ids = new ArrayList<>();
        // The resolved id goes first and ids 0..5 follow without duplicates, e.g. a resolved id of
        // 3 gives [3, 0, 1, 2, 4, 5].
        int resolved = AvmCameraDiscovery.resolvePanoCameraId();
        if (resolved >= 0) ids.add(resolved);
        for (int id = 0; id <= 5; id++) {
            if (!ids.contains(id)) ids.add(id);
        }

        int lastDataCameraId = -1;
        for (int i = 0; i < ids.size(); i++) {
            // Cancellation (or an interrupt) is checked only between candidates. A candidate
            // already started runs until its frame arrives or the wait times out.
            if (isCancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                Logger.info("TalbevoAvmPanoProber", "probe cancelled before candidate " + (i + 1) + "/" + ids.size() + " — aborting sweep (no cache)");
                return -1;
            }
            int camId = ids.get(i);
            Logger.info("TalbevoAvmPanoProber", "probing cameraId=" + camId + " (" + (i + 1) + "/" + ids.size() + ")");
            HandlerThread thread = new HandlerThread("TalbevoPanoProbe");
            thread.start();
            ImageReader reader = null;
            Class<?> cls = null;
            Object camera = null;
            boolean preview = false;
            ProbeResult result;
            try {
                // The buffer is sized for a panoramic frame; 5000 px is the width threshold used
                // below. Two images allow one to be held while the next arrives.
                reader = ImageReader.newInstance(5120, 960, android.graphics.ImageFormat.YUV_420_888, 2);
                CountDownLatch latch = new CountDownLatch(1);
                // Width, height and non-black flag (1) of the received frame
                int[] frameInfo = {0, 0, 0};
                reader.setOnImageAvailableListener(new ProbeFrameListener(frameInfo, latch), new Handler(thread.getLooper()));

                cls = loadCameraClass();
                if (cls == null) {
                    result = ProbeResult.NOTHING;
                } else {
                    camera = openCamera(cls, camId, reader.getSurface());
                    if (camera == null) {
                        result = ProbeResult.NOTHING;
                    } else {
                        // Set only after openCamera succeeded, which includes starting the
                        // preview.
                        preview = true; // opened and started, so the close also stops it

                        if (!latch.await(2500, TimeUnit.MILLISECONDS)) {
                            Logger.info("TalbevoAvmPanoProber", "cameraId=" + camId + ": no frame within 2500ms");
                            result = ProbeResult.NOTHING;
                        } else {
                            Logger.info("TalbevoAvmPanoProber", "cameraId=" + camId + ": frame " + frameInfo[0] + "x" + frameInfo[1] + " nonBlack=" + (frameInfo[2] == 1));
                            if (frameInfo[2] != 1) {
                                result = ProbeResult.NOTHING;
                            } else if (frameInfo[0] >= 5000) {
                                result = ProbeResult.PANO;
                            } else {
                                result = ProbeResult.HAS_DATA;
                            }
                        }
                    }
                }
            } catch (InterruptedException ie) {
                // With the flag restored, the sleep below throws at once and the sweep aborts
                // before the next candidate, caching nothing.
                Thread.currentThread().interrupt();
                result = ProbeResult.NOTHING;
            } catch (Throwable t) {
                Logger.warn("TalbevoAvmPanoProber", "probe cameraId=" + camId + " failed: " + t.getMessage());
                result = ProbeResult.NOTHING;
            } finally {
                // Always release the camera, reader and thread, then pause before the next candidate.
                if (camera != null) closeCamera(cls, camera, preview);
                if (reader != null) reader.close();
                thread.quitSafely();
                try {
                    // This pause also runs after the last candidate and before returning a match.
                    // In the worst case each candidate costs about 2500 + 1500 ms, so six
                    // candidates take over 24 s.
                    Thread.sleep(1500L);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }

            if (result == ProbeResult.PANO) {
                cfg.edit()
                    .putLong("flutter.talbevo_avm_probed_pano_id", camId).apply();
                Logger.info("TalbevoAvmPanoProber", "validated pano cameraId=" + camId + " (persisted)");
                return camId;
            }
            if (result == ProbeResult.HAS_DATA) {
                // Remembers the last camera with a non-black but narrow frame. It is only logged.
                lastDataCameraId = camId;
            }
        }

        // A cancel or interrupt during the last candidate is caught here, so no no-pano result is
        // cached.
        if (isCancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
            Logger.info("TalbevoAvmPanoProber", "probe cancelled at sweep end — not caching no-pano");
            return -1;
        }
        noPanoFlag.set(1);
        Logger.warn("TalbevoAvmPanoProber", "no panoramic camera found (lastDataCameraId=" + lastDataCameraId + ") — this car likely has individual AVM cameras; per-direction assignment required");
        return -1;
    }
}
