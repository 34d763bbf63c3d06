package actions;

import app.channel.MethodCall;
import app.channel.MethodCallHandler;
import app.channel.MethodResult;
import app.cluster.MapStateHolder;

import com.aldalin.talbevo.TalbevoClusterMapActivity;

/** The method-call handler of the channels that need no target; kind selects the channel. */
public final class DelayedAction implements MethodCallHandler {
    public final int kind;

    public DelayedAction(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodResult result) {
        switch (kind) {
            case 3:
                publishClusterNav(call, result);
                return;
            default:
                result.notImplemented();
        }
    }

    /**
     * talbevo_cluster_nav_publish: publish keeps the nav state (route, position, guidance, style) for
     * the cluster map, which draws it now if its style is ready, else once it is.
     */
    private static void publishClusterNav(MethodCall call, MethodResult result) {
        if (!"publish".equals(call.method)) {
            result.notImplemented();
            return;
        }
        MapStateHolder.styleConfig = call.arguments;
        TalbevoClusterMapActivity activity = MapStateHolder.activityRef;
        if (activity != null) activity.applyState(call.arguments);
        result.success(null);
    }
}
