package app.obrilix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import app.cluster.MapCallbackTask;
import app.vision.CameraStringStore;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A climate or seat call of the overlay controls, passed with its arguments to the HAL daemon's ac
 * device (code = index in METHODS) and answered on the main thread with {ok, error, value}; the
 * daemon's error (a missing argument, an unknown seat) comes back as {ok:false, error}.
 */
public final class MethodCallTask implements Runnable {
    public static final String[] METHODS = {
        "setAcWindLevel", "setAcWindMode", "setAcCycleMode", "setAcCompressorMode",
        "setAcTemperatureControlMode", "getAcWindDirection", "setAcWindDirection", "setAcWindWorkMode",
        "getAcWindWorkMode", "getAcDefrostState", "setAcDefrostState", "getSeatHeatingState",
        "setSeatHeatingState", "getSeatVentilatingState", "setSeatVentilatingState",
        "setSteeringWheelHeatingState", "getTemprature", "setAcTemperature"};

    public final MethodChannel.Result result;
    public final Context context;
    public final MethodCall call;
    public final int code;

    public MethodCallTask(MethodChannel.Result result, Context context, MethodCall call, int code) {
        this.result = result;
        this.context = context;
        this.call = call;
        this.code = code;
    }

    @Override
    public void run() {
        JSONObject args = call.arguments instanceof Map ? new JSONObject((Map<?, ?>) call.arguments) : new JSONObject();
        new Handler(Looper.getMainLooper()).post(
                new MapCallbackTask(result, halCall("ac", METHODS[code], args), code));
    }

    /** device.method(args) on the daemon, its value as the channel sends it; "timeout" after 5 s. */
    public static HashMap<String, Object> halCall(String device, String method, JSONObject args) {
        Map<String, Object> reply = CameraStringStore.callHalRpc(device, method, args, 5000L);
        if (reply == null) return AppHelper.errorResult("timeout");
        HashMap<String, Object> out = new HashMap<>(reply);
        out.put("value", SystemHelper.toResultValue(reply.get("value")));
        return out;
    }
}
