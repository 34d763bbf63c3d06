package app.vision;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * What the head unit offers: "stub mode" is the DL5 head unit, whose car is reached in-process through the vendor
 * car library (com.ts.lib.caradapter) and whose BYD platform devices and AVM cameras are stubs.
 */
public final class AvmCameraDiscovery {
    /** Null until first asked; then whether the vendor car library is on the class path. */
    public static volatile Boolean stubMode;

    private AvmCameraDiscovery() {}

    public static boolean isStubMode() {
        Boolean mode = stubMode;
        if (mode == null) {
            try {
                Class.forName("com.ts.lib.caradapter.CarAdapterManager");
                mode = Boolean.TRUE;
            } catch (ClassNotFoundException | LinkageError e) {
                mode = Boolean.FALSE;
            }
            stubMode = mode;
        }
        return mode;
    }

    /** The numeric camera ids the camera service lists; empty when it can't be reached. */
    public static List<Integer> discoverCameras() {
        List<Integer> ids = new ArrayList<>();
        CameraManager manager = cameraManager();
        if (manager == null) return ids;
        try {
            for (String id : manager.getCameraIdList()) {
                try { ids.add(Integer.parseInt(id)); } catch (NumberFormatException ignored) { }
            }
        } catch (Exception e) {
            Logger.warn("TalbevoAvmDiscovery", "camera list failed: " + e.getMessage());
        }
        return ids;
    }

    /** The first listed camera with an output at least 5000 px wide (the panorama), or -1. */
    public static int resolvePanoCameraId() {
        CameraManager manager = cameraManager();
        if (manager == null) return -1;
        for (int id : discoverCameras()) {
            try {
                StreamConfigurationMap map = manager.getCameraCharacteristics(String.valueOf(id))
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) continue;
                for (Size size : map.getOutputSizes(android.graphics.ImageFormat.YUV_420_888)) {
                    if (size.getWidth() >= 5000) return id;
                }
            } catch (Exception e) {
                Logger.warn("TalbevoAvmDiscovery", "cameraId=" + id + " characteristics failed: " + e.getMessage());
            }
        }
        return -1;
    }

    /** The process's application context, through ActivityThread (the callers hold none). */
    public static CameraManager cameraManager() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app == null ? null : (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        } catch (Exception e) {
            return null;
        }
    }
}
