package actions;

import app.channel.MethodCall;
import app.channel.MethodCallHandler;
import app.channel.MethodResult;

/** The method-call handler of the channels that need no target; kind selects the channel. */
public final class DelayedAction implements MethodCallHandler {
    public final int kind;

    public DelayedAction(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodResult result) {
        switch (kind) {
            default:
                result.notImplemented();
        }
    }
}
