package app.obrilix;

import io.flutter.plugin.common.MethodChannel;
import app.cluster.MapCallbackTask;
import app.tasks.GrantRequest;
import app.vision.CameraStringStore;
import app.vision.Logger;

import java.util.HashMap;

/**
 * Runs one ADB rotation command on the caller's executor and posts the
 * resulting map back through a {@link MapCallbackTask}. Kind 0 writes
 * the auto-rotate value (0 or 1); any other kind fixes the given
 * display (id &gt; 0) to user rotation.
 */
public final class AdbRotationTask implements Runnable {
    public final int kind;
    public final android.content.Context context;
    public final GrantRequest request;
    public final int displayId;
    public final android.os.Handler handler;
    public final MethodChannel.Result resultSink;

    public AdbRotationTask(android.content.Context context,
                      GrantRequest request,
                      int displayId,
                      android.os.Handler handler,
                      MethodChannel.Result resultSink,
                      int kind) {
        this.kind = kind;
        this.context = context;
        this.request = request;
        this.displayId = displayId;
        this.handler = handler;
        this.resultSink = resultSink;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        switch (kind) {
            case 0:
                {
            final String host = request.host;
            final int port = request.port;
            final int value = displayId;
            final HashMap<String, Object> result;
            if (value != 0 && value != 1) {
                result = new HashMap<>();
                result.put("ok", false);
                result.put("error", "bad_value");
            } else {
                try {
                    String cmdTpl = CameraStringStore.get(32);
                    String cmd = cmdTpl.replace("{val}", Integer.toString(value));
                    result = SystemHelper.runAdbShell(context, host, port, cmd);
                } catch (RuntimeException ex) {
                    Logger.warn("TalbevoObriLix", "writeRotationAuto failed", ex);
                    HashMap<String, Object> err = new HashMap<>();
                    err.put("ok", false);
                    err.put("error", "vault");
                    MapCallbackTask cb0 = new MapCallbackTask(resultSink, err, 12);
                    handler.post(cb0);
                    return;
                }
            }
            MapCallbackTask cb = new MapCallbackTask(resultSink, result, 12);
            handler.post(cb);
                    return;
                }
            default:
                {
            final String host = request.host;
            final int port = request.port;
            final HashMap<String, Object> args = new HashMap<>();
            final int id = displayId;
            final HashMap<String, Object> result;
            if (id <= 0) {
                args.put("ok", false);
                args.put("error", "bad_display");
                result = args;
            } else {
                try {
                    String cmdTpl = CameraStringStore.get(30);
                    String cmd = cmdTpl.replace("{id}", Integer.toString(id));
                    result = SystemHelper.runAdbShell(context, host, port, cmd);
                } catch (RuntimeException ex) {
                    Logger.warn("TalbevoObriLix", "fixToUserRotation failed", ex);
                    args.put("ok", false);
                    args.put("error", "vault");
                    MapCallbackTask cb0 = new MapCallbackTask(resultSink, args, 4);
                    handler.post(cb0);
                    return;
                }
            }
            MapCallbackTask cb = new MapCallbackTask(resultSink, result, 4);
            handler.post(cb);
                    return;
                }
        }
    }
}
