package app.cluster;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * Delivers one map to a MethodChannel.Result when run from a posted message. kind only tells the callers
 * apart; every kind passes the map to success.
 */
public final class MapCallbackTask implements Runnable {
    public final int kind;
    public final MethodChannel.Result callback;
    public final Map<?, ?> value;

    public MapCallbackTask(MethodChannel.Result callback, Map<?, ?> value, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final void run() {
        this.callback.success(this.value);
    }
}
