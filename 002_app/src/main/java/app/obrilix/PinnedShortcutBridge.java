package app.obrilix;

import app.channel.EventSink;

import android.os.Handler;
import android.os.Looper;

/** The talbevo_pinned_shortcut_events listener and the main-thread handler its events go through. */
public final class PinnedShortcutBridge {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static volatile EventSink eventSink;

    private PinnedShortcutBridge() {
    }
}
