/*
 * Reports the vendor API level of the window-extensions library. It returns 0 when the extension
 * classes are absent at runtime, or when only a stub that throws UnsupportedOperationException is
 * present.
 */
package app.result;

import runtime.ClassInfo;

import android.util.Log;

import androidx.window.extensions.WindowExtensionsProvider;

public abstract class EmbeddingVersion {
    public static final String TAG = ClassInfo.of(EmbeddingVersion.class).simpleName();

    public static int getVendorApiLevel2() {
        String str = TAG;
        try {
            return WindowExtensionsProvider.getWindowExtensions().getVendorApiLevel();
        } catch (NoClassDefFoundError e) {
            // Debug logging runs only when the global level is LOG. ValidationConfig fixes that
            // level at QUIET, so these messages are normally suppressed.
            if (ValidationConfig.logLevel == ValidationMode.LOG) {
                Log.d(str, "Embedding extension version not found");
            }
            return 0;
        } catch (UnsupportedOperationException e) {
            if (ValidationConfig.logLevel == ValidationMode.LOG) {
                Log.d(str, "Stub Extension");
            }
            return 0;
        }
    }
}
