// Stand-in for Flutter's FlutterLoader: where the app bundle's assets are.
package io.flutter.embedding.engine.loader;

import android.content.Context;

public final class FlutterLoader {
    public boolean initialized;

    public void startInitialization(Context applicationContext) {
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        initialized = true;
    }

    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
