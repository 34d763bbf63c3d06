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
            default:
                result.notImplemented();
        }
    }
}
