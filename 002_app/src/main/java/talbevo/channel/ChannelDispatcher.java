package talbevo.channel;

import app.channel.MethodCall;
import app.channel.MethodCallHandler;
import app.channel.MethodResult;

/**
 * The method-call handler of the channels whose calls go straight to one object; kind selects the
 * channel and the type of target.
 */
public final class ChannelDispatcher implements MethodCallHandler {
    public final int kind;
    public final Object target;

    public ChannelDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodResult result) {
        switch (kind) {
            case 6:
                phone((app.obrilix.PhoneBridge) target, call, result);
                return;
            case 4:
                halApiService(call, result);
                return;
            case 3:
                ((app.obrilix.GlesVehicleBridge) target).onMethodCall(call, result);
                return;
            case 5:
                ((app.obrilix.NavMapHost) target).onMethodCall(call, result);
                return;
            default:
                result.notImplemented();
        }
    }

    /** talbevo_hal_api_service (target: the activity): start, stop and status of the HAL daemon client. */
    private static void halApiService(MethodCall call, MethodResult result) {
        switch ((String) call.method) {
            case "start":
                app.obrilix.HalDaemonManager.start();
                result.success(Boolean.TRUE);
                return;
            case "stop":
                app.obrilix.HalDaemonManager.stop();
                result.success(Boolean.TRUE);
                return;
            case "status":
                result.success(app.obrilix.HalDaemonManager.status());
                return;
            default:
                result.notImplemented();
        }
    }

    /** talbevo_phone: one method per PhoneBridge operation, named after it. */
    private static void phone(app.obrilix.PhoneBridge bridge, MethodCall call, MethodResult result) {
        switch (call.method) {
            case "buildStatus": result.success(bridge.buildStatus()); return;
            case "dial": bridge.dial(call.argument("number"), result); return;
            case "refreshPhonebook": bridge.refreshPhonebook(result); return;
            case "getContacts": bridge.getContacts(result); return;
            case "getCallLog": bridge.getCallLog(call.argument("limit"), result); return;
            case "checkPermissionState": result.success(bridge.checkPermissionState()); return;
            case "requestPermissions": bridge.requestPermissions(result); return;
            case "openBluetoothSettings": bridge.openBluetoothSettings(result); return;
            default: result.notImplemented();
        }
    }
}
