package app.obrilix;

import android.content.Context;
import android.os.Handler;

import app.bridge.DelayedEmit;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import app.cluster.BridgeWorkTask;
import app.tasks.GrantRequest;
import com.aldalin.talbevo.MainActivity;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Routes a method call to the concrete bridge handler.
 */
public final class MethodRouter implements MethodChannel.MethodCallHandler {
    public final MainActivity activity;
    public final ExecutorService executor;
    public final Context context;
    public final Handler handler;

    public MethodRouter(MainActivity activity,
                 ExecutorService executor,
                 Context context,
                 Handler handler) {
        this.activity = activity;
        this.executor = executor;
        this.context = context;
        this.handler = handler;
    }

    // ---------------------------------------------------------------
    // Method dispatch
    // ---------------------------------------------------------------

    /**
     * Work is handed to the {@link ExecutorService}; the
     * {@code requestNotificationListenerRebind} call is posted to the
     * handler instead. Unknown methods are answered as not implemented.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        final String method = call.method;
        final Object arguments = call.arguments;
        switch (method) {
            case "writeRotationAuto": {
                final GrantRequest request = GrantRequest.parse(arguments);
                final int value = (arguments instanceof Map
                        && ((Map<?, ?>) arguments).get("value") instanceof Number)
                        ? ((Number) ((Map<?, ?>) arguments).get("value")).intValue()
                        : -1;
                executor.execute(new AdbRotationTask(context, request, value, handler, result, 0));
                return;
            }
            case "readRotationAuto": {
                final GrantRequest request = GrantRequest.parse(arguments);
                executor.execute(new BridgeWorkTask(context, request, handler, result, 1));
                return;
            }
            case "fixToUserRotation": {
                final GrantRequest request = GrantRequest.parse(arguments);
                final int displayId = (arguments instanceof Map
                        && ((Map<?, ?>) arguments).get("displayId") instanceof Number)
                        ? ((Number) ((Map<?, ?>) arguments).get("displayId")).intValue()
                        : -1;
                executor.execute(new AdbRotationTask(context, request, displayId, handler, result, 1));
                return;
            }
            case "grantStatisticGet": {
                final GrantRequest request = GrantRequest.parse(arguments);
                final String pkg = activity.getPackageName();
                executor.execute(new AdbGrantTask(context, request, pkg, handler, result, 0));
                return;
            }
            case "allowNotificationListener": {
                final GrantRequest request = GrantRequest.parse(arguments);
                final String pkg = activity.getPackageName();
                executor.execute(new AdbGrantTask(context, request, pkg, handler, result, 1));
                return;
            }
            case "grantStoragePermissions": {
                final GrantRequest request = GrantRequest.parse(arguments);
                final String pkg = activity.getPackageName();
                executor.execute(new AdbGrantTask(context, request, pkg, handler, result, 2));
                return;
            }
            case "grantPhonePermissions": {
                final GrantRequest request = GrantRequest.parse(arguments);
                final String pkg = activity.getPackageName();
                executor.execute(new AdbGrantTask(context, request, pkg, handler, result, 3));
                return;
            }
            case "grantLocationPermissions": {
                final GrantRequest request = GrantRequest.parse(arguments);
                final String pkg = activity.getPackageName();
                executor.execute(new AdbGrantTask(context, request, pkg, handler, result, 4));
                return;
            }
            case "runShell": {
                final GrantRequest request = GrantRequest.parse(arguments);
                String command = "";
                if (arguments instanceof Map) {
                    Object raw = ((Map<?, ?>) arguments).get("command");
                    if (raw != null) command = raw.toString();
                }
                executor.execute(new AdbGrantTask(context, request, command, handler, result, 5));
                return;
            }
            case "requestNotificationListenerRebind": {
                handler.post(new DelayedEmit(activity, 12, result));
                return;
            }
            default:
                result.notImplemented();
        }
    }
}
