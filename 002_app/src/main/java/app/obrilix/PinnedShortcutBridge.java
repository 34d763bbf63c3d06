package app.obrilix;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;
import app.cluster.ClusterLaunchRunnable;

/**
 * Pinned-shortcut events towards Dart (talbevo_pinned_shortcut_events): the sink set by
 * PinnedShortcutEventsHandler, and the main-thread handler the events are sent from
 * (ClusterLaunchRunnable's default kind).
 */
public final class PinnedShortcutBridge {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static volatile EventChannel.EventSink eventSink;

    private PinnedShortcutBridge() {
    }

    /** A shortcut pinned through the app (TalbevoPinShortcutActivity): sends the pinned event on the main thread. */
    public static void onShortcutPinned(String packageName, String shortcutId, String label, String intentUri, byte[] iconBytes) {
        mainHandler.post(new ClusterLaunchRunnable(packageName, shortcutId, label, intentUri, iconBytes, 2));
    }
}
