package talbevo.channel;

import android.content.pm.LauncherApps;
import android.os.UserHandle;

/** Starts a pinned shortcut through LauncherApps (talbevo_pinned_shortcut, launchPinnedShortcut). */
public final class ShortcutLauncher {
    private ShortcutLauncher() {
    }

    /** Throws as LauncherApps.startShortcut does, e.g. for an unknown shortcut or without host permission. */
    public static void launch(LauncherApps apps, String packageName, String shortcutId, UserHandle user) {
        apps.startShortcut(packageName, shortcutId, null, null, user);
    }
}
