/*
 * Runs a Flutter UI from the Dart entrypoint clusterMain at a pinned density and wires two method
 * channels on its engine. While alive, the activity publishes itself in a static field so other
 * code can reach it and its clusterUi channel. When destroyed, it clears that field and the stored
 * insets.
 */
package com.aldalin.talbevo;

import io.flutter.plugin.common.MethodChannel;

import handlers.MethodHandler;

import talbevo.channel.ChannelDispatcher;

import app.obrilix.HalDaemonManager;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.RenderMode;

import java.util.HashMap;

import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister;
import io.flutter.embedding.engine.FlutterEngine;

public final class TalbevoClusterActivity extends FlutterActivity {

  public static TalbevoClusterActivity activeInstance;
  public static int[] insets;

  public MethodChannel clusterUi;

  /**
   * Returns null until insets holds an array. Otherwise indexes 0 to 3 become top, bottom, left
   * and right, so the array needs at least four entries.
   */
  public static HashMap getInsets() {
    int[] insets = TalbevoClusterActivity.insets;
    if (insets == null) return null;
    HashMap map = new HashMap();
    map.put("top", insets[0]);
    map.put("bottom", insets[1]);
    map.put("left", insets[2]);
    map.put("right", insets[3]);
    return map;
  }

  @Override
  public final void attachBaseContext(Context base) {
    // Copies the configuration and forces densityDpi to 160, Android's baseline where one dp is
    // one pixel, whatever the display reports.
    Configuration config = new Configuration(base.getResources().getConfiguration());
    config.densityDpi = 160;
    super.attachBaseContext(base.createConfigurationContext(config));
  }

  @Override
  public final String getDartEntrypointFunctionName() {
    return "clusterMain";
  }

  @Override
  public final void configureFlutterEngine(FlutterEngine flutterEngine) {
    // Plugins are registered only when this activity created the engine; an engine supplied by the
    // host is left alone.
    if (!this.delegate.isFlutterEngineFromHost) GeneratedPluginRegister.registerGeneratedPlugins(flutterEngine);
    // Reading the field makes sure the class is initialised.
    Object unused = HalDaemonManager.instance;
    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "talbevo_hal_api_service")
        .setMethodCallHandler(new ChannelDispatcher(4, this));
    (clusterUi = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "talbevo_cluster_ui"))
        .setMethodCallHandler(new MethodHandler(2));
  }

  @Override
  public final RenderMode getRenderMode() {
    return RenderMode.texture;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activeInstance = this;
  }

  @Override
  public final void onDestroy() {
    // Only the instance that is still active clears the statics, so a newer instance keeps them.
    if (activeInstance == this) {
      activeInstance = null;
      insets = null;
    }
    super.onDestroy();
  }
}
