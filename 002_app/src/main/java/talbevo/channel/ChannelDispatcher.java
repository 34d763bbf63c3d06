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
}
