// Stand-in for Flutter's FlutterLoader: where the app bundle's assets are (settings.bundlePath).
package loader;

import android.content.Context;

public final class AssetConfig {
    public static final class Settings {
        public String bundlePath = "flutter_assets";
    }

    public final Settings settings = new Settings();
    public boolean initialized;

    public void startLoading(Context context) {
    }

    public void finishLoading(Context context, String[] args) {
        initialized = true;
    }
}
