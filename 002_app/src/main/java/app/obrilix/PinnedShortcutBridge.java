package app.obrilix;

import android.os.Handler;
import android.os.Looper;

import app.channel.EventSink;

/**
 * Pinned-shortcut events towards Dart (talbevo_pinned_shortcut_events): the sink set by
 * PinnedShortcutEventsHandler, and the main-thread handler the events are sent from
 * (ClusterLaunchRunnable's default kind).
 */
public final class PinnedShortcutBridge {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static volatile EventSink eventSink;

    private PinnedShortcutBridge() {
    }
}
