package app.obrilix;

import io.flutter.plugin.common.MethodChannel;
import app.cluster.MapCallbackTask;
import app.tasks.GrantRequest;
import app.vision.CameraStringStore;
import app.vision.Logger;

import java.util.HashMap;

/**
 * Runs one ADB grant or shell command on the caller's executor and posts the resulting map back
 * through a {@link MapCallbackTask}. Kinds 0 to 4 grant the app (usage stats, notification
 * listener, storage, phone, location) with the hidden command template {@code 2 + kind}, whose
 * {@code {pkg}} is the package; kind 5 runs the command it is given.
 */
public final class AdbGrantTask implements Runnable {
    public final int kind;
    public final android.content.Context context;
    public final GrantRequest request;
    public final String argument;
    public final android.os.Handler handler;
    public final MethodChannel.Result resultSink;

    public AdbGrantTask(android.content.Context context,
                       GrantRequest request,
                       String argument,
                       android.os.Handler handler,
                       MethodChannel.Result resultSink,
                       int kind) {
        this.kind = kind;
        this.context = context;
        this.request = request;
        this.argument = argument;
        this.handler = handler;
        this.resultSink = resultSink;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        HashMap<String, Object> result;
        if (kind == 5) {
            // An empty command would open an interactive shell that never ends.
            if (argument == null || argument.trim().isEmpty()) {
                result = AppHelper.errorResult("bad_command");
            } else {
                result = SystemHelper.runAdbShell(context, request.host, request.port, argument);
            }
        } else {
            try {
                String cmd = CameraStringStore.get(2 + kind).replace("{pkg}", argument);
                result = SystemHelper.runAdbShell(context, request.host, request.port, cmd);
            } catch (RuntimeException ex) {
                Logger.warn("TalbevoObriLix", "grant " + kind + " failed", ex);
                result = AppHelper.errorResult("vault");
            }
        }
        handler.post(new MapCallbackTask(resultSink, result, 13));
    }
}
