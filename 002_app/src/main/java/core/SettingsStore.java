package core;

import android.content.Context;
import android.content.SharedPreferences;

/** The settings the Flutter side writes ("FlutterSharedPreferences", keys prefixed "flutter."). */
public final class SettingsStore {
    public static volatile SharedPreferences prefs;

    private SettingsStore() {}

    public static void init(Context ctx) {
        prefs = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }
}
