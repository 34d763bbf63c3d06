package com.aldalin.talbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.media.session.MediaSession;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import io.flutter.plugin.common.MethodChannel;
import app.obrilix.MediaBridge;
import app.obrilix.PhoneBridge;
import app.vision.EncryptedStrings;
import core.AppContextHolder;
import core.SettingsStore;
import io.flutter.plugin.common.BinaryMessenger;
import gltf.GltfException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.maps.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** MainActivity's own jobs: start, the store header check, keys, permission replies and teardown. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    final List<Object> replies = new ArrayList<>();
    final MethodChannel.Result recorder = new MethodChannel.Result() {
        @Override public void success(Object result) { replies.add(result); }
        @Override public void error(String code, String message, Object details) { replies.add("error " + code); }
        @Override public void notImplemented() { replies.add("notImplemented"); }
    };

    @Before
    public void clearStore() {
        EncryptedStrings.payload = null;
        EncryptedStrings.decoded = null;
    }

    @Test
    public void startsWithItsChannelsAndHostViewsAndTearsDownThePhoneRequest() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        BinaryMessenger messenger = activity.delegate.flutterEngine.getDartExecutor().getBinaryMessenger();
        messenger.call("talbevo_bootstrap", "getBootstrapInfo", null, recorder);
        assertEquals("com.aldalin.talbevo", ((Map<?, ?>) replies.get(0)).get("packageName"));
        assertNotNull(AppContextHolder.context);
        assertNotNull(SettingsStore.prefs);
        assertEquals(16, EncryptedStrings.key.length);
        // The nav map behind the embed host, both behind the Flutter view.
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(3, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof MapView);

        PhoneBridge.pendingPermissionResult = recorder;
        controller.pause().stop().destroy();
        assertEquals("error activity_destroyed", replies.get(1));
        assertNull(PhoneBridge.instance);
    }

    @Test
    public void aShortWrongMagicOrWrongVersionStoreStopsTheStart() throws Exception {
        byte[] good = EncryptedStrings.readBlob(Robolectric.buildActivity(MainActivity.class).get());
        byte[] badMagic = good.clone();
        badMagic[0] = 'X';
        byte[] badVersion = good.clone();
        badVersion[5] = 40;
        String[] codes = {"a1", "a2", "a3"};
        byte[][] blobs = {Arrays.copyOf(good, 21), badMagic, badVersion};
        for (int i = 0; i < 3; i++) {
            StoreActivity.assets = assetsWith(blobs[i]);
            GltfException e = assertThrows(GltfException.class,
                    () -> Robolectric.buildActivity(StoreActivity.class).create());
            assertEquals(codes[i], e.getMessage());
        }
    }

    /** MainActivity reading its store through an application context with other assets. */
    public static class StoreActivity extends MainActivity {
        static AssetManager assets;

        @Override
        public Context getApplicationContext() {
            return new ContextWrapper(super.getApplicationContext()) {
                @Override public Context getApplicationContext() { return this; }
                @Override public AssetManager getAssets() { return assets; }
            };
        }
    }

    static AssetManager assetsWith(byte[] blob) throws Exception {
        File apk = File.createTempFile("store", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + EncryptedStrings.ASSET));
            zip.write(blob);
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        return assets;
    }

    @Test
    public void mediaKeysGoToTheSessionAndBackClosingTheKeyboardIsConsumedAsAPair() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        KeyEvent next = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertFalse(activity.dispatchKeyEvent(next));
        MediaBridge.instance.activeController = new MediaSession(activity, "test").getController();
        assertTrue(activity.dispatchKeyEvent(next));

        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        imm.showSoftInput(activity.getWindow().getDecorView(), 0);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void eachPermissionRequestIsAnsweredFromItsResult() {
        // Granted up front, so that no notification request is pending when the channels ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        String[][] calls = {{"talbevo_byd_vehicle_permissions", "requestPermissions"},
                {"talbevo_storage_permissions", "requestStoragePermission"},
                {"talbevo_location", "requestLocationPermission"}, {"talbevo_phone", "requestPermissions"}};
        for (String[] call : calls) {
            // One activity per request: a second request while one waits gets an empty answer at once.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.delegate.flutterEngine.getDartExecutor().getBinaryMessenger().call(call[0], call[1], Map.of("permissions", List.of("android.permission.BYDAUTO_AC_GET")), recorder);
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            // Only the first permission asked for is granted.
            int[] grants = new int[asked.requestedPermissions.length];
            Arrays.fill(grants, -1);
            grants[0] = 0;
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grants);
        }
        assertEquals(Map.of("android.permission.BYDAUTO_AC_GET", true), replies.get(0));
        assertEquals(Map.of("granted", false, "alreadyGranted", false), replies.get(1));
        assertEquals(true, replies.get(2));
        assertEquals(Map.of("granted", false), replies.get(3));
    }

    @Test
    public void aRequestInterruptedByTheNotificationDialogGrantsNothing() {
        // onCreate's notification request is still showing: Android answers each request with empty arrays.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.delegate.flutterEngine.getDartExecutor().getBinaryMessenger().call("talbevo_storage_permissions", "requestStoragePermission", null, recorder);
        activity.delegate.flutterEngine.getDartExecutor().getBinaryMessenger().call("talbevo_phone", "requestPermissions", null, recorder);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(List.of(Map.of("granted", false, "alreadyGranted", false), Map.of("granted", false)), replies);
    }
}
