package app.obrilix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;
import app.cluster.MapCallbackTask;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The overlay controls' argument-free jobs, each answered through result: the climate reads from
 * the HAL daemon's ac device (12 getAcWindMode, 13 getAcCycleMode, 14 getAcCompressorMode,
 * 15 getAcTemperatureControlMode, 16 getAcStartState, 17 getAcHasElectricTuyere,
 * 18 getSteeringWheelHeatingState, 24 getTemperatureUnit, 25 getAcWindLevel) as {ok, error, value};
 * the navigation keys (20 home, 21 back, 22 recents) as {ok}; 19 and 26 the plain {ok:true} of a
 * job done elsewhere (bar resize, touch-shell reset). The answer goes out on the main thread.
 */
public final class AcQueryTask implements Runnable {
    public final MethodChannel.Result result;
    public final Context context;
    public final int code;

    public AcQueryTask(MethodChannel.Result result, Context context, int code) {
        this.result = result;
        this.context = context;
        this.code = code;
    }

    public AcQueryTask(MethodChannel.Result result, int code) {
        this(result, null, code);
    }

    @Override
    public void run() {
        HashMap<String, Object> reply;
        switch (code) {
            case 12: reply = query("getAcWindMode"); break;
            case 13: reply = query("getAcCycleMode"); break;
            case 14: reply = query("getAcCompressorMode"); break;
            case 15: reply = query("getAcTemperatureControlMode"); break;
            case 16: reply = query("getAcStartState"); break;
            case 17: reply = query("getAcHasElectricTuyere"); break;
            case 18: reply = query("getSteeringWheelHeatingState"); break;
            case 24: reply = query("getTemperatureUnit"); break;
            case 25: reply = query("getAcWindLevel"); break;
            case 20: reply = nav((byte) 3); break;
            case 21: reply = nav((byte) 4); break;
            case 22: reply = nav((byte) 187); break;
            default: reply = OverlayController.successResult();
        }
        new Handler(Looper.getMainLooper()).post(new MapCallbackTask(result, reply, code));
    }

    private static HashMap<String, Object> nav(byte key) {
        return OverlayController.sendNavCommand(key)
                ? OverlayController.successResult() : AppHelper.errorResult("touch_shell_unavailable");
    }

    private static HashMap<String, Object> query(String method) {
        return MethodCallTask.halCall("ac", method, new JSONObject());
    }
}
