package handlers;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import com.aldalin.talbevo.TalbevoClusterActivity;

/**
 * The method-call handler of channels bound without a target; kind selects the channel. 2 is
 * talbevo_cluster_ui: the cluster UI asks for the margin preview insets set before it started
 * (getInsets: {top, bottom, left, right}, or null when none is shown).
 */
public final class MethodHandler implements MethodChannel.MethodCallHandler {
    public final int kind;

    public MethodHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (kind) {
            case 2:
                if ("getInsets".equals(call.method)) {
                    result.success(TalbevoClusterActivity.getInsets());
                } else {
                    result.notImplemented();
                }
                return;
            default:
                result.notImplemented();
        }
    }
}
