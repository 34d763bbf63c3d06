package app.obrilix;

import io.flutter.plugin.common.EventChannel;

/** Stream handler of talbevo_pinned_shortcut_events (kind 0): keeps the listener's sink in PinnedShortcutBridge. */
public final class PinnedShortcutEventsHandler implements EventChannel.StreamHandler {
    public final int kind;

    public PinnedShortcutEventsHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        PinnedShortcutBridge.eventSink = events;
    }

    @Override
    public final void onCancel() {
        PinnedShortcutBridge.eventSink = null;
    }
}
