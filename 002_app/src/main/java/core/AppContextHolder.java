package core;

import android.content.Context;

/** The application context, kept for code that runs without one at hand. */
public final class AppContextHolder {
    public static volatile Context context;

    private AppContextHolder() {}

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
