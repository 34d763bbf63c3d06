package app.obrilix;

import android.content.Context;
import android.os.Handler;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import app.cluster.BridgeTask;

import java.util.concurrent.ExecutorService;

/**
 * talbevo_virtual_display_touch: touch input sent to a virtual display through the touch shell
 * (TouchBridgeHelper), on the executor; answers come on the main handler.
 * <ul>
 * <li>tap {displayId, x, y} and swipe {displayId, x1, y1, x2, y2, durationMs?}: true once sent.</li>
 * <li>isHelperListening: whether the touch helper answers on 127.0.0.1:19321.</li>
 * <li>resetHelper: closes the touch shell; the next touch opens a new one.</li>
 * </ul>
 */
public final class ShellTouchHandler implements MethodChannel.MethodCallHandler {
    public final Context context;
    public final ExecutorService executor;
    public final Handler mainHandler;

    public ShellTouchHandler(Context context, ExecutorService executor, Handler mainHandler) {
        this.context = context;
        this.executor = executor;
        this.mainHandler = mainHandler;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "tap":
            case "swipe": {
                boolean tap = "tap".equals(call.method);
                String[] keys = tap ? new String[]{"displayId", "x", "y"}
                        : new String[]{"displayId", "x1", "y1", "x2", "y2"};
                StringBuilder line = new StringBuilder("input -d ");
                for (int i = 0; i < keys.length; i++) {
                    Number value = (Number) call.argument(keys[i]);
                    if (value == null) {
                        result.error("bad_args", keys[i] + " is required", null);
                        return;
                    }
                    line.append(i == 0 ? "" : " ").append(i == 0 ? value.intValue() : Math.round(value.doubleValue()));
                    if (i == 0) line.append(tap ? " tap" : " swipe");
                }
                if (!tap) {
                    Integer duration = (Integer) call.argument("durationMs");
                    line.append(' ').append(duration != null ? duration : 300);
                }
                executor.execute(new TouchBridgeHelper(context, line.toString(), mainHandler, result));
                return;
            }
            case "isHelperListening":
                executor.execute(new BridgeTask(mainHandler, result, 4));
                return;
            case "resetHelper":
                executor.execute(new BridgeTask(context, mainHandler, result));
                return;
            default:
                result.notImplemented();
        }
    }
}
