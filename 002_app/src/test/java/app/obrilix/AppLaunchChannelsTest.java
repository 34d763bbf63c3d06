package app.obrilix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserHandle;
import android.provider.Settings;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLauncherApps;

/** talbevo_app_launch, talbevo_app_icons and talbevo_pinned_shortcut bound as MainActivity binds them. */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchChannelsTest {

    final Application app = RuntimeEnvironment.getApplication();
    final BinaryMessenger messenger = new BinaryMessenger();
    final List<Object> replies = new ArrayList<>();

    Object call(String channel, String method, Object args) throws Exception {
        messenger.call(channel, method, args, LocationChannelTest.into(replies));
        AppIconRenderer.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return replies.get(replies.size() - 1);
    }

    @Test
    public void launchesAreStartedIntents() throws Exception {
        Context appCtx = app.getApplicationContext();
        new MethodChannel(messenger, "talbevo_app_launch").setMethodCallHandler(new ContextMethodHandler(appCtx, 1));

        assertEquals(Map.of("ok", true, "error", ""), call("talbevo_app_launch", "launchPackage", Map.of("packageName", " com.aldalin.talbevo")));
        assertEquals("com.aldalin.talbevo.MainActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("com.aldalin.talbevo/com.aldalin.talbevo.MainActivity", call("talbevo_app_launch", "resolveComponent", Map.of("packageName", "com.aldalin.talbevo")));

        call("talbevo_app_launch", "openAppDetails", Map.of("packageName", "com.example.maps"));
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.maps", details.getDataString());

        call("talbevo_app_launch", "launchBydAirConditioning", Map.of("fragmentId", 3));
        assertEquals(3, shadowOf(app).getNextStartedActivity().getIntExtra("OPEN_AIR_CONDITIONING_FRAGMENT_ID", 0));

        assertEquals(Map.of("ok", false, "error", "empty_package"), call("talbevo_app_launch", "launchPackage", Map.of()));
        assertEquals(Map.of("ok", false, "error", "no_launchable_activity"), call("talbevo_app_launch", "launchPackage", Map.of("packageName", "com.example.none")));
    }

    @Test
    public void iconsComeBackAtTheGivenSize() throws Exception {
        new MethodChannel(messenger, "talbevo_app_icons").setMethodCallHandler(new ContextMethodHandler(app.getApplicationContext(), 0));
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.a", new ColorDrawable(Color.RED));
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.b", new ColorDrawable(Color.BLUE));

        Map<?, ?> icons = (Map<?, ?>) call("talbevo_app_icons", "renderAppIcons",
                Map.of("packageNames", List.of("com.example.a", "com.example.b"), "sizePx", 48));
        assertEquals(2, icons.size());
        for (Object png : icons.values()) {
            Bitmap bmp = BitmapFactory.decodeByteArray((byte[]) png, 0, ((byte[]) png).length);
            assertEquals(48, bmp.getWidth());
            assertEquals(48, bmp.getHeight());
        }
        assertEquals("bad_args", call("talbevo_app_icons", "renderAppIcons", Map.of("packageNames", List.of(), "sizePx", 0)));
    }

    /** LauncherApps starting a shortcut's intent as the system does (Robolectric's startShortcut throws). */
    @Implements(LauncherApps.class)
    public static class StartingLauncherApps extends ShadowLauncherApps {
        @Implementation
        protected void startShortcut(String packageName, String shortcutId, Rect bounds, Bundle options, UserHandle user) {
            List<ShortcutInfo> found = getShortcuts(new LauncherApps.ShortcutQuery()
                    .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED | LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC)
                    .setPackage(packageName)
                    .setShortcutIds(List.of(shortcutId)), user);
            if (found.isEmpty()) throw new ActivityNotFoundException("no shortcut " + shortcutId);
            RuntimeEnvironment.getApplication().startActivity(found.get(0).getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Test
    @Config(shadows = StartingLauncherApps.class)
    public void pinnedShortcutStartsItsIntent() throws Exception {
        new MethodChannel(messenger, "talbevo_pinned_shortcut").setMethodCallHandler(new ContextMethodHandler(app.getApplicationContext(), 4));
        ((StartingLauncherApps) Shadow.extract(app.getSystemService(LauncherApps.class))).addDynamicShortcut(
                new ShortcutInfo.Builder(app, "maps").setShortLabel("Maps")
                        .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0"))).build());

        assertEquals(Map.of("ok", true), call("talbevo_pinned_shortcut", "launchPinnedShortcut",
                Map.of("packageName", "com.aldalin.talbevo", "shortcutId", "maps")));
        assertEquals("geo:0,0", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(Map.of("ok", false, "error", "no shortcut home"), call("talbevo_pinned_shortcut", "launchPinnedShortcut",
                Map.of("packageName", "com.aldalin.talbevo", "shortcutId", "home")));
        assertEquals(Map.of("ok", false, "error", "missing_arguments"),
                call("talbevo_pinned_shortcut", "launchPinnedShortcut", Map.of("packageName", "com.example.a")));
    }
}
