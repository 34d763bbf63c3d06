package vehicle;

import android.content.Context;

import java.util.HashMap;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import app.obrilix.HalDaemonManager;
import app.vision.AvmCameraDiscovery;

/**
 * talbevo_vehicle_platform: which car platform the head unit has and how the channels reach it -- "dl5" (the
 * vendor car library in-process, stub mode), "byd" (the platform's android.hardware.bydauto devices) or "none"
 * -- whether the HAL daemon is connected, and whether the channels may fall back from the daemon to the
 * platform (MainActivity passes false: "Hal service call failed, and fallback is disabled").
 */
public final class VehiclePlatformHandler implements MethodChannel.MethodCallHandler {
    public final Context context;
    public final boolean fallbackEnabled;

    public VehiclePlatformHandler(Context context, boolean fallbackEnabled) {
        this.context = context;
        this.fallbackEnabled = fallbackEnabled;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!"getPlatformInfo".equals(call.method)) {
            result.notImplemented();
            return;
        }
        String platform = AvmCameraDiscovery.isStubMode() ? "dl5" : "none";
        if (platform.equals("none")) {
            try {
                Class.forName("android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice");
                platform = "byd";
            } catch (ClassNotFoundException | LinkageError ignored) {
            }
        }
        HashMap<String, Object> info = new HashMap<>();
        info.put("platform", platform);
        info.put("halConnected", HalDaemonManager.halClient != null && HalDaemonManager.halClient.isSocketConnected());
        info.put("fallbackEnabled", fallbackEnabled);
        result.success(info);
    }
}
