/*
 * Runs one step of attaching the direct bodywork power listener on the bridge's main handler.
 * Action 0 tries to attach, reports failures as events and reschedules itself as action 2 after a
 * delay. Action 2 checks that the stream is still wanted before posting a fresh action 0, and
 * action 1 detaches the listeners. The attempt counter and the pending retry live on the shared
 * bridge.
 */
package app.obrilix;

import android.app.Activity;

import app.vision.AvmCameraDiscovery;
import app.vision.Logger;

import java.util.HashMap;

/**
 * One step of the direct bodywork attach: 0 attaches (scheduling backoff retries),
 * 1 detaches the listeners, any other action re-posts the attach.
 */
public final class BodyworkAttachTask implements Runnable {
    public final int action;
    public final TalbevoBodyworkBridge controller;

    public BodyworkAttachTask(TalbevoBodyworkBridge controller, int action) {
        this.action = action;
        this.controller = controller;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                final Activity act = controller.activity;
                if (act.isFinishing() || act.isDestroyed()) return;
                boolean attached;
                try {
                    // Stub mode uses the alternate body listener attach. An exception counts as a
                    // failed attempt once an attach_failed event has been sent.
                    attached = AvmCameraDiscovery.isStubMode()
                            ? controller.attachDl5BodyListener()
                            : controller.attachListener();
                } catch (Throwable t) {
                    Logger.warn("TalbevoBodywork", "attach", t);
                    final String err = TalbevoBodyworkBridge.describeError(t);
                    HashMap payload = new HashMap();
                    payload.put("error", err);
                    payload.put("event", "attach_failed");
                    controller.sendEvent(payload);
                    attached = false;
                }
                if (attached) {
                    // Success resets the counter and drops any retry still pending.
                    controller.attachAttempts = 0;
                    controller.cancelAttachRetry();
                } else {
                    int prior = controller.attachAttempts;
                    controller.attachAttempts = prior + 1;
                    // The tenth consecutive failure gives up without scheduling, so at most nine
                    // retries follow the first attempt.
                    if (controller.attachAttempts >= 10) {
                        Logger.warn("TalbevoBodywork",
                                "direct bodywork attach gave up after " + controller.attachAttempts
                                        + " attempts");
                        HashMap payload = new HashMap();
                        payload.put("event", "attach_gave_up");
                        payload.put("attempts", String.valueOf(controller.attachAttempts));
                        controller.sendEvent(payload);
                        return;
                    }
                    // The delay index is the previous count capped at 4: the first failure uses
                    // index 0, and the fifth and later failures use index 4.
                    final int delayChoice = Math.min(prior, 4);
                    long delay = TalbevoBodyworkBridge.retryDelaysMs[delayChoice];
                    // Cancelling first keeps only one retry pending on the handler.
                    controller.cancelAttachRetry();
                    controller.attachRetry = new BodyworkAttachTask(controller, 2);
                    Logger.info("TalbevoBodywork", "scheduling direct bodywork attach retry #"
                            + controller.attachAttempts + " in " + delay + "ms");
                    controller.mainHandler.postDelayed(controller.attachRetry, delay);
                }
                return;
            case 1:
                controller.detachListeners();
                return;
            default:
                // This task is the pending retry that just fired, so its reference is cleared. The
                // attach is skipped if the stream closed, a HAL subscription took over, or the
                // activity is gone.
                controller.attachRetry = null;
                if (controller.eventSink == null || controller.subscription != null
                        || controller.activity.isFinishing() || controller.activity.isDestroyed()) {
                    return;
                }
                controller.mainHandler.post(new BodyworkAttachTask(controller, 0));
                return;
        }
    }
}
