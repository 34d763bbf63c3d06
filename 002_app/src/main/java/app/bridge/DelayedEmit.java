package app.bridge;

import app.obrilix.MediaBridge;
import app.obrilix.MediaSessionsListener;

import java.util.List;

/** Hands value on to owner on the thread that runs it; kind selects the owner's type and what it does. */
public final class DelayedEmit implements Runnable {
    public final Object owner;
    public final int kind;
    public final Object value;

    public DelayedEmit(Object owner, int kind, Object value) {
        this.owner = owner;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 15:
                // Media events: sent on the main thread, only while a sink is attached.
                MediaBridge media = (MediaBridge) owner;
                if (media.eventSink != null) media.eventSink.success(value);
                break;
            case 16:
                ((MediaSessionsListener) owner).owner.register((List) value);
                break;
            default:
                break;
        }
    }
}
