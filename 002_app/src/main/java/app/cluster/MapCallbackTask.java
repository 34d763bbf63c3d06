package app.cluster;

import app.channel.MethodResult;

import java.util.Map;

/**
 * Delivers one map to a MethodResult when run from a posted message. kind only tells the callers
 * apart; every kind passes the map to success.
 */
public final class MapCallbackTask implements Runnable {
    public final int kind;
    public final MethodResult callback;
    public final Map<?, ?> value;

    public MapCallbackTask(MethodResult callback, Map<?, ?> value, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final void run() {
        this.callback.success(this.value);
    }
}
