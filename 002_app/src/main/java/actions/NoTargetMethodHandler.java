package actions;

import android.os.Build;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import app.vision.Logger;

import java.util.HashMap;
import app.cluster.MapStateHolder;

import com.aldalin.talbevo.TalbevoClusterMapActivity;

/** The method-call handler of the channels that need no target; kind selects the channel. */
public final class NoTargetMethodHandler implements MethodChannel.MethodCallHandler {
    public final int kind;

    public NoTargetMethodHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (kind) {
            case 3:
                publishClusterNav(call, result);
                return;
            case 4:
                debugLog(call, result);
                return;
            case 5:
                systemInfo(call, result);
                return;
            default:
                result.notImplemented();
        }
    }

    /**
     * talbevo_debug_log: setFileLogging {enabled}, isFileLogging. Enabling makes the Talbevo log
     * directory first, so that the marker the daemons read (.helper_file_logging) lands there.
     */
    private static void debugLog(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "setFileLogging": {
                Object enabled = call.argument("enabled");
                if (!(enabled instanceof Boolean)) {
                    result.error("bad_args", "enabled must be a bool", null);
                    return;
                }
                if ((Boolean) enabled) Logger.logFile("talbevo_log_native.txt");
                Logger.setFileLogging((Boolean) enabled);
                Logger.info("TalbevoDebugLog", "file logging " + enabled);
                result.success(true);
                return;
            }
            case "isFileLogging":
                result.success(Logger.fileLogging);
                return;
            default:
                result.notImplemented();
        }
    }

    /** talbevo_system_info getSystemInfo: the device, its Android release and its processors. */
    private static void systemInfo(MethodCall call, MethodChannel.Result result) {
        if (!"getSystemInfo".equals(call.method)) {
            result.notImplemented();
            return;
        }
        HashMap<String, Object> info = new HashMap<>();
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("device", Build.DEVICE);
        info.put("hardware", Build.HARDWARE);
        info.put("release", Build.VERSION.RELEASE);
        info.put("sdkInt", Build.VERSION.SDK_INT);
        info.put("processors", Runtime.getRuntime().availableProcessors());
        result.success(info);
    }

    /**
     * talbevo_cluster_nav_publish: publish keeps the nav state (route, position, guidance, style) for
     * the cluster map, which draws it now if its style is ready, else once it is.
     */
    private static void publishClusterNav(MethodCall call, MethodChannel.Result result) {
        if (!"publish".equals(call.method)) {
            result.notImplemented();
            return;
        }
        MapStateHolder.styleConfig = call.arguments;
        TalbevoClusterMapActivity activity = MapStateHolder.activityRef;
        if (activity != null) activity.applyState(call.arguments);
        result.success(null);
    }
}
