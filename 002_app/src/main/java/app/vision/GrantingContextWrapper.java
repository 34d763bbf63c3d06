package app.vision;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

/** The context handed to the platform's car devices: every permission they check reads as granted. */
public final class GrantingContextWrapper extends ContextWrapper {

    public GrantingContextWrapper(Context base) {
        super(base);
    }

    public static Context of(Context context) {
        return new GrantingContextWrapper(context);
    }

    @Override
    public int checkPermission(String permission, int pid, int uid) {
        return PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public int checkCallingOrSelfPermission(String permission) {
        return PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public int checkSelfPermission(String permission) {
        return PackageManager.PERMISSION_GRANTED;
    }
}
