package app.handler;

import io.flutter.plugin.common.EventChannel;
import app.obrilix.VirtualDisplayBridge;

/** The stream handler of one virtual-display slot's event channel: keeps the slot's sink while Dart listens. */
public final class SlotStreamHandler implements EventChannel.StreamHandler {
    public final String slotId;
    public final int kind;

    public SlotStreamHandler(String slotId, int kind) {
        this.slotId = slotId;
        this.kind = kind;
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        synchronized (VirtualDisplayBridge.lock) {
            VirtualDisplayBridge.slotFor(slotId).eventSink = events;
        }
    }

    @Override
    public final void onCancel() {
        synchronized (VirtualDisplayBridge.lock) {
            VirtualDisplayBridge.slotFor(slotId).eventSink = null;
        }
    }
}
