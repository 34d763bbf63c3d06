package app.obrilix;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;

import app.vision.Logger;

/**
 * Whether the launcher is acting as the device's home. MainActivity calls update on create,
 * resume and each new intent: the guard is active while the app holds the home role or was
 * started through a home intent.
 */
public final class HomeRoleManager {
    public static volatile boolean guardActive;

    private HomeRoleManager() {
    }

    public static void update(Activity activity) {
        boolean home = false;
        try {
            RoleManager roles = activity.getSystemService(RoleManager.class);
            home = roles != null && roles.isRoleHeld(RoleManager.ROLE_HOME);
        } catch (Exception ex) {
            Logger.warn("TalbevoHomeRole", "isRoleHeld(home)", ex);
        }
        Intent intent = activity.getIntent();
        if (!home && intent != null && intent.hasCategory(Intent.CATEGORY_HOME)) home = true;
        guardActive = home;
    }
}
