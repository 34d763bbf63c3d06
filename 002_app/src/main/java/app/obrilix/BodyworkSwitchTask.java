package app.obrilix;

import android.app.Activity;

import app.channel.MethodResult;
import app.vision.AvmCameraDiscovery;
import app.vision.HalApiClient;
import app.vision.Logger2;

/** Tears down one listener set and attaches/subscribes the other. */
public final class BodyworkSwitchTask implements Runnable {
    public final int action;
    public final TalbevoBodyworkBridge controller;
    public final MethodResult result;

    public BodyworkSwitchTask(TalbevoBodyworkBridge controller, MethodResult result, int action) {
        this.action = action;
        this.controller = controller;
        this.result = result;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                TalbevoBodyworkBridge controller = this.controller;
                Activity act = controller.activity;
                if (act.isFinishing() || act.isDestroyed()) {
                    result.error("activity_destroyed",
                            "activity is finishing or destroyed", null);
                } else if (controller.eventSink == null) {
                    result.error("no_event_sink",
                            "bodywork power stream not active", null);
                } else {
                    try {
                        controller.detachListeners();
                        controller.attachAttempts = 0;
                        controller.cancelAttachRetry();
                        controller.mainHandler.post(
                                new BodyworkAttachTask(controller, 0));
                        result.success(Boolean.TRUE);
                    } catch (Throwable t) {
                        Logger2.warn("TalbevoBodywork", "switchToDirectMode", t);
                        result.error("switch_to_direct_failed",
                                TalbevoBodyworkBridge.describeError(t), null);
                    }
                }
                return;
            default:
                TalbevoBodyworkBridge controller2 = this.controller;
                final MethodResult result2 = result;
                if (controller2.activity.isFinishing() || controller2.activity.isDestroyed()) {
                    result2.error("activity_destroyed",
                            "activity is finishing or destroyed", null);
                } else if (controller2.eventSink == null) {
                    result2.error("no_event_sink",
                            "bodywork power stream not active", null);
                } else {
                    try {
                        if (AvmCameraDiscovery.isStubMode()) {
                            controller2.detachListeners();
                            controller2.attachAttempts = 0;
                            controller2.cancelAttachRetry();
                            controller2.mainHandler.post(
                                    new BodyworkAttachTask(controller2, 0));
                            result2.success(Boolean.TRUE);
                        } else if (controller2.subscription != null) {
                            result2.success(Boolean.TRUE);
                        } else {
                            final HalApiClient hal = HalDaemonManager.halClient;
                            if (hal == null) {
                                final boolean directArmed = controller2.listener != null
                                        || controller2.pollRunnable != null;
                                Logger2.warn("TalbevoBodywork", "switchToHalMode: no HAL client yet"
                                        + " — keeping direct power source"
                                        + (directArmed ? "" : " (re-arming direct fallback)"));
                                if (!directArmed) {
                                    controller2.attachAttempts = 0;
                                    controller2.cancelAttachRetry();
                                    controller2.mainHandler.post(
                                            new BodyworkAttachTask(controller2, 0));
                                }
                                result2.success(Boolean.FALSE);
                            } else {
                                controller2.detachListeners();
                                if (controller2.subscription == null) {
                                    controller2.subscription = new BodyworkEventListener(1, controller2);
                                    hal.subscribe(controller2.bodyworkEvents, controller2.subscription);
                                }
                                result2.success(Boolean.TRUE);
                            }
                        }
                    } catch (Throwable t2) {
                        Logger2.warn("TalbevoBodywork", "switchToHalMode", t2);
                        result2.error("switch_to_hal_failed",
                                TalbevoBodyworkBridge.describeError(t2), null);
                    }
                }
                return;
        }
    }
}
