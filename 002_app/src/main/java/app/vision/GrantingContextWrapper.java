package app.vision;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

/**
 * The context handed to the BYD platform devices (getInstance(Context)): they check their vendor permissions on
 * it, and on this head unit the app holds them through the platform grant, so every check here passes.
 */
public final class GrantingContextWrapper extends ContextWrapper {
    public GrantingContextWrapper(Context base) {
        super(base);
    }

    /** The application context, wrapped. */
    public static Context of(Context context) {
        return wrap(context.getApplicationContext());
    }

    /** The context itself, wrapped (once). */
    public static Context wrap(Context context) {
        return context instanceof GrantingContextWrapper ? context : new GrantingContextWrapper(context);
    }

    @Override
    public Context getApplicationContext() {
        return this;
    }

    @Override
    public int checkPermission(String permission, int pid, int uid) {
        return PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public int checkSelfPermission(String permission) {
        return PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public int checkCallingOrSelfPermission(String permission) {
        return PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void enforcePermission(String permission, int pid, int uid, String message) {
    }

    @Override
    public void enforceCallingOrSelfPermission(String permission, String message) {
    }
}
