package com.aldalin.talbevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.vision.EncryptedStrings;
import app.vision.HalStringStore;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest, a resource and the string-store asset load, and a locked store fails as callers expect. */
@RunWith(RobolectricTestRunner.class)
public class AppPackageTest {

    @Test
    public void manifestResourceAndStoreAssetLoad() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("com.aldalin.talbevo", ctx.getPackageName());
        assertEquals("Talbevo", ctx.getString(R.string.app_name));
        PackageManager pm = ctx.getPackageManager();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(ctx.getPackageName());
        assertEquals("com.aldalin.talbevo.MainActivity", pm.resolveActivity(home, 0).activityInfo.name);
        assertEquals("com.aldalin.talbevo:talbevo_overlay", pm.getServiceInfo(new ComponentName(ctx,
                "com.aldalin.talbevo.services.TalbevoBottomBarOverlayService"), 0).processName);

        // The header MainActivity.onCreate checks: magic, version 41, a 16-byte key, then the payload.
        byte[] blob = EncryptedStrings.readBlob(ctx);
        assertArrayEquals(EncryptedStrings.magic, Arrays.copyOf(blob, 4));
        assertEquals(41, (blob[4] & 0xff) << 8 | blob[5] & 0xff);
        assertEquals(22, blob.length);

        EncryptedStrings.key = Arrays.copyOfRange(blob, 6, 22);
        HalStringStore.init(ctx);
        assertThrows(IllegalStateException.class, () -> HalStringStore.get(7));
    }
}
