/*
 * Handles a request to switch the bodywork power source and answers the Flutter result. Action 0
 * switches to the direct listener: it detaches what is attached, resets the attempt counter and
 * retry, and posts a fresh attach. Any other action switches to the HAL. It subscribes through the
 * HAL client when one exists, and otherwise keeps or re-arms the direct source. Both paths first
 * reject a finishing or destroyed activity and an inactive event stream.
 */
package app.obrilix;

import android.app.Activity;

import io.flutter.plugin.common.MethodChannel;
import app.vision.AvmCameraDiscovery;
import app.vision.HalApiClient;
import app.vision.Logger;

/** Tears down one listener set and attaches/subscribes the other. */
public final class BodyworkSwitchTask implements Runnable {
    public final int action;
    public final TalbevoBodyworkBridge controller;
    public final MethodChannel.Result result;

    public BodyworkSwitchTask(TalbevoBodyworkBridge controller, MethodChannel.Result result, int action) {
        this.action = action;
        this.controller = controller;
        this.result = result;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                Activity act = controller.activity;
                if (act.isFinishing() || act.isDestroyed()) {
                    result.error("activity_destroyed",
                            "activity is finishing or destroyed", null);
                } else if (controller.eventSink == null) {
                    result.error("no_event_sink",
                            "bodywork power stream not active", null);
                } else {
                    try {
                        // The reply is sent once the attach is queued and before it runs, so TRUE
                        // does not mean the listener attached.
                        controller.detachListeners();
                        controller.attachAttempts = 0;
                        controller.cancelAttachRetry();
                        controller.mainHandler.post(
                                new BodyworkAttachTask(controller, 0));
                        result.success(Boolean.TRUE);
                    } catch (Throwable t) {
                        Logger.warn("TalbevoBodywork", "switchToDirectMode", t);
                        result.error("switch_to_direct_failed",
                                TalbevoBodyworkBridge.describeError(t), null);
                    }
                }
                return;
            default:
                if (controller.activity.isFinishing() || controller.activity.isDestroyed()) {
                    result.error("activity_destroyed",
                            "activity is finishing or destroyed", null);
                } else if (controller.eventSink == null) {
                    result.error("no_event_sink",
                            "bodywork power stream not active", null);
                } else {
                    try {
                        // In stub mode the HAL request is served by a fresh direct attach, which
                        // still reports TRUE.
                        if (AvmCameraDiscovery.isStubMode()) {
                            controller.detachListeners();
                            controller.attachAttempts = 0;
                            controller.cancelAttachRetry();
                            controller.mainHandler.post(
                                    new BodyworkAttachTask(controller, 0));
                            result.success(Boolean.TRUE);
                        } else if (controller.subscription != null) {
                            result.success(Boolean.TRUE);
                        } else {
                            final HalApiClient hal = HalDaemonManager.halClient;
                            if (hal == null) {
                                // Without a HAL client the direct source stays. If neither a
                                // listener nor a polling runnable is armed, a direct attach is
                                // restarted so power data keeps flowing. FALSE tells the caller
                                // that the switch did not happen.
                                final boolean directArmed = controller.listener != null
                                        || controller.pollRunnable != null;
                                Logger.warn("TalbevoBodywork", "switchToHalMode: no HAL client yet"
                                        + " — keeping direct power source"
                                        + (directArmed ? "" : " (re-arming direct fallback)"));
                                if (!directArmed) {
                                    controller.attachAttempts = 0;
                                    controller.cancelAttachRetry();
                                    controller.mainHandler.post(
                                            new BodyworkAttachTask(controller, 0));
                                }
                                result.success(Boolean.FALSE);
                            } else {
                                // Direct listeners are removed before subscribing so that only the
                                // HAL subscription feeds the stream.
                                controller.detachListeners();
                                if (controller.subscription == null) {
                                    controller.subscription = new BodyworkEventListener(1, controller);
                                    hal.subscribe(controller.bodyworkEvents, controller.subscription);
                                }
                                result.success(Boolean.TRUE);
                            }
                        }
                    } catch (Throwable t2) {
                        // Any throwable becomes a switch_to_hal_failed error carrying the
                        // described cause.
                        Logger.warn("TalbevoBodywork", "switchToHalMode", t2);
                        result.error("switch_to_hal_failed",
                                TalbevoBodyworkBridge.describeError(t2), null);
                    }
                }
                return;
        }
    }
}
