// Stand-in for Flutter's FlutterInjector: the process-wide loader (assetConfig).
package io.flutter;

import loader.AssetConfig;

public final class FlutterInjector {
    private static final FlutterInjector INSTANCE = new FlutterInjector();
    public final AssetConfig assetConfig = new AssetConfig();

    public static FlutterInjector shared() {
        return INSTANCE;
    }
}
