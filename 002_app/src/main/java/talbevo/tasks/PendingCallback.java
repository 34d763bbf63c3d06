package talbevo.tasks;

import io.flutter.plugin.common.EventChannel;

/** Delivers a payload to its receiver on the thread that runs it; kind selects the receiver's type. */
public final class PendingCallback implements Runnable {
    public final Object owner;
    public final Object receiver;
    public final Object payload;
    public final int kind;

    public PendingCallback(Object owner, Object receiver, Object payload, int kind) {
        this.owner = owner;
        this.receiver = receiver;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 12:
                blindSpotCommand((app.obrilix.BlindSpotController) owner, (String) receiver, (String) payload);
                break;
            case 14:
                // talbevo_location_events: one position map (LocationBridge.sendLocation).
                ((EventChannel.EventSink) receiver).success(payload);
                break;
            case 13:
                // TalbevoBodyworkBridge: one event to the sink captured at post time.
                ((EventChannel.EventSink) receiver).success(payload);
                break;
            case 16:
                // VehicleTelemetry: one snapshot to the sink captured at post time.
                ((EventChannel.EventSink) receiver).success(payload);
                break;
            case 20:
                ((app.vision.EventListener) owner).onEvent((String) receiver, (org.json.JSONObject) payload);
                break;
            default:
                break;
        }
    }

    /** A BLIND_SPOT_CMD of the overlay process: "show" a side (no speed gate), "hide" it now. */
    private static void blindSpotCommand(app.obrilix.BlindSpotController controller, String command, String side) {
        switch (command) {
            case "show":
                controller.cancelTimeout();
                if (side != null && !side.equals(controller.activeSide)) controller.startSide(side);
                break;
            case "hide":
                new app.bridge.ActionRunnable(5, controller).run();
                break;
            default:
                app.vision.Logger.warn("TalbevoBlindSpot", "unknown blind spot command: " + command);
        }
    }
}
