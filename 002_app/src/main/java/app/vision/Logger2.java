package app.vision;

import android.util.Log;

/** Placeholder for the app's logger (AppLog), until the join of Logger2 and AppLog lands. */
public abstract class Logger2 {
    public static void info(String tag, String msg) { Log.i(tag, msg); }

    public static void warn(String tag, String msg) { Log.w(tag, msg); }

    public static void warn(String tag, String msg, Throwable err) { Log.w(tag, msg, err); }
}
