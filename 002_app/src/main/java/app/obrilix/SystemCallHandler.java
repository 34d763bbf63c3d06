package app.obrilix;

import android.app.Activity;

import app.channel.MethodCall;
import app.channel.MethodCallHandler;
import app.channel.MethodResult;

/** The method-call handler of the activity's system channels; kind selects the channel. */
public final class SystemCallHandler implements MethodCallHandler {
    public final Activity activity;
    public final int kind;

    public SystemCallHandler(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodResult result) {
        switch (kind) {
            case 0:
                bydVehiclePermissions(activity, call, result);
                return;
            default:
                result.notImplemented();
        }
    }

    /**
     * talbevo_byd_vehicle_permissions: checkPermissions and requestPermissions {permissions: [names]} answer a
     * map name -> granted. A request for permissions not all held goes to the system (code 5202) and is answered
     * in MainActivity.onRequestPermissionsResult through SystemHelper.pendingBydResult.
     */
    private static void bydVehiclePermissions(Activity activity, MethodCall call, MethodResult result) {
        java.util.List<String> names = SystemHelper.toStringList(call.argument("permissions"));
        if (names.isEmpty()) {
            result.error("bad_args", "permissions required", null);
            return;
        }
        java.util.HashMap<String, Boolean> granted = new java.util.HashMap<>();
        for (String name : names) granted.put(name, activity.checkSelfPermission(name) == 0);
        if ("checkPermissions".equals(call.method)
                || ("requestPermissions".equals(call.method) && !granted.containsValue(Boolean.FALSE))) {
            result.success(granted);
        } else if ("requestPermissions".equals(call.method)) {
            SystemHelper.pendingBydResult = result;
            activity.requestPermissions(names.toArray(new String[0]), 5202);
        } else {
            result.notImplemented();
        }
    }
}
