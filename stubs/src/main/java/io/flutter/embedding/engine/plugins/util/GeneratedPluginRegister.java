// Stand-in for Flutter's GeneratedPluginRegister: the app bundles no Flutter plugins here.
package io.flutter.embedding.engine.plugins.util;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegister {
    private GeneratedPluginRegister() {}

    public static void registerGeneratedPlugins(FlutterEngine flutterEngine) {
    }
}
