/*
 * Starts a prepared intent and answers the method channel with AppHelper's ok map or error map,
 * never with result.error. It is built to be posted to the main looper. The three branches are the
 * same apart from the fallback text used when the exception has no message.
 */
package app.obrilix;

import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.MethodChannel;

/**
 * Starts an activity and replies with an ok or error result. Kinds 0 and 1
 * report "launch_failed" when the exception has no message, other kinds
 * "open_failed".
 */
public final class IntentLaunchTask implements Runnable {
    /**
     * Kinds 0 and 1 fall back to "launch_failed", and any other kind falls back to "open_failed".
     */
    public final int kind;
    public final Context context;
    public final Intent intent;
    public final MethodChannel.Result result;

    public IntentLaunchTask(Context context, Intent intent, MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.context = context;
        this.intent = intent;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                try {
                    // Exceptions from startActivity, such as ActivityNotFoundException, are
                    // caught, so the task always replies.
                    context.startActivity(intent);
                    result.success(AppHelper.okResult());
                } catch (Exception ex) {
                    final String err = ex.getMessage();
                    // The exception's own message is preferred, and the fixed code is used only
                    // when getMessage returns null.
                    result.success(AppHelper.errorResult(err != null ? err : "launch_failed"));
                }
                return;
            }
            case 1: {
                try {
                    context.startActivity(intent);
                    result.success(AppHelper.okResult());
                } catch (Exception ex) {
                    final String err = ex.getMessage();
                    result.success(AppHelper.errorResult(err != null ? err : "launch_failed"));
                }
                return;
            }
            default: {
                try {
                    context.startActivity(intent);
                    result.success(AppHelper.okResult());
                } catch (Exception ex) {
                    final String err = ex.getMessage();
                    result.success(AppHelper.errorResult(err != null ? err : "open_failed"));
                }
                return;
            }
        }
    }
}
