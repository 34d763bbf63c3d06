package app.obrilix;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;

/** Holds the active subscription's EventChannel.EventSink and clears it on cancel. */
public final class EventSinkHolder implements EventChannel.StreamHandler {
    public static final Handler mainHandler =
            new Handler(Looper.getMainLooper());
    public static volatile EventChannel.EventSink eventSink;

    /** Puts non-empty text into the map, cut to 2000 characters plus an ellipsis. */
    public static void putTruncatedText(HashMap map, String key, CharSequence value) {
        if (value == null || TextUtils.isEmpty(value)) return;
        String out = value.toString();
        if (out.length() > 2000) out = out.substring(0, 2000) + "…";
        map.put(key, out);
    }

    @Override
    public void onCancel() {
        eventSink = null;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }
}
