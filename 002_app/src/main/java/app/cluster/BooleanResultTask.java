/*
 * Pairs a MethodChannel.Result with a boolean so that a worker thread can post the reply to a
 * Handler and have it sent on that Handler's thread. Every task in this package that answers yes
 * or no builds one of these and posts it. The only thing kind changes is whether an exception
 * thrown by success escapes run.
 */
package app.cluster;

import io.flutter.plugin.common.MethodChannel;

/**
 * Delivers one boolean to a MethodChannel.Result when run from a posted message. kind only selects a
 * branch, and every branch passes the same value to success.
 */
public final class BooleanResultTask implements Runnable {
    /**
     * This is a tag chosen by the poster: BridgeTask uses 5, 8 and 18, BridgeWorkTask uses 4 and
     * 15, and MoveToDisplayTask uses 3. Values outside 0 to 18 fall to default, which behaves like
     * the plain branches.
     */
    public final int kind;
    public final MethodChannel.Result callback;
    public final boolean value;

    public BooleanResultTask(MethodChannel.Result callback, boolean value, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                this.callback.success(this.value);
                return;
            }
            case 1: {
                this.callback.success(this.value);
                return;
            }
            case 2: {
                this.callback.success(this.value);
                return;
            }
            case 3: {
                this.callback.success(this.value);
                return;
            }
            case 4: {
                this.callback.success(this.value);
                return;
            }
            case 5: {
                this.callback.success(this.value);
                return;
            }
            case 6: {
                this.callback.success(this.value);
                return;
            }
            case 7: {
                this.callback.success(this.value);
                return;
            }
            case 8: {
                this.callback.success(this.value);
                return;
            }
            case 9: {
                this.callback.success(this.value);
                return;
            }
            case 10: {
                this.callback.success(this.value);
                return;
            }
            case 11: {
                this.callback.success(this.value);
                return;
            }
            case 12: {
                this.callback.success(this.value);
                return;
            }
            case 13: {
                this.callback.success(this.value);
                return;
            }
            case 14: {
                this.callback.success(this.value);
                return;
            }
            case 15: {
                // Kinds 15 to 17 discard any Exception from success. In every other branch, such
                // an exception propagates out of run to whatever thread is dispatching the
                // message.
                try {
                    callback.success(value);
                } catch (Exception e) {
                    // silenced
                }
                return;
            }
            case 16: {
                try {
                    callback.success(value);
                } catch (Exception e) {
                    // silenced
                }
                return;
            }
            case 17: {
                try {
                    callback.success(value);
                } catch (Exception e) {
                    // silenced
                }
                return;
            }
            case 18: {
                this.callback.success(this.value);
                return;
            }
            default: {
                this.callback.success(this.value);
            }
        }
    }
}
