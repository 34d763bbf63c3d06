package events;

import io.flutter.plugin.common.EventChannel;
import app.cluster.ClusterJarBridge;

/** The stream handler of the event channels that need no target; kind selects the channel. */
public final class EventStreamHandler implements EventChannel.StreamHandler {
    public final int kind;

    public EventStreamHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        switch (kind) {
            case 24:
                ClusterJarBridge.eventSink = events;
                break;
            case 29:
                app.obrilix.BlindSpotBridge.eventSink = events;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onCancel() {
        switch (kind) {
            case 24:
                ClusterJarBridge.eventSink = null;
                break;
            case 29:
                app.obrilix.BlindSpotBridge.eventSink = null;
                break;
            default:
                break;
        }
    }
}
