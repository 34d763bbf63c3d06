package com.aldalin.talbevo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import app.obrilix.PinnedShortcutBridge;

import java.io.ByteArrayOutputStream;

/**
 * Receives the shortcuts other apps ask to pin (android.content.pm.action.CONFIRM_PIN_SHORTCUT, which the
 * system sends to the home app): accepts the request and hands the shortcut, its icon as PNG, to
 * PinnedShortcutBridge.onShortcutPinned.
 */
public final class TalbevoPinShortcutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LauncherApps apps = getSystemService(LauncherApps.class);
        LauncherApps.PinItemRequest request = apps.getPinItemRequest(getIntent());
        ShortcutInfo info = request.getShortcutInfo();
        request.accept();
        Intent intent = info.getIntent();
        Drawable icon = apps.getShortcutIconDrawable(info, getResources().getDisplayMetrics().densityDpi);
        byte[] iconBytes = null;
        if (icon != null) {
            Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            icon.draw(new Canvas(bitmap));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            iconBytes = png.toByteArray();
        }
        PinnedShortcutBridge.onShortcutPinned(info.getPackage(), info.getId(), String.valueOf(info.getShortLabel()),
                intent != null ? intent.toUri(Intent.URI_INTENT_SCHEME) : null, iconBytes);
        finish();
    }
}
