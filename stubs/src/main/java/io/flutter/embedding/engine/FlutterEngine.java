// Stand-in for Flutter's FlutterEngine: its renderer (the texture registry), Dart executor (messenger) and lifecycle.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.embedding.engine.systemchannels.LifecycleChannel;

public class FlutterEngine {
    public final Context context;
    private final FlutterRenderer renderer = new FlutterRenderer();
    private final DartExecutor dartExecutor = new DartExecutor();
    private final LifecycleChannel lifecycleChannel = new LifecycleChannel();
    public boolean destroyed;

    public FlutterEngine(Context context) {
        this.context = context;
    }

    public FlutterEngine(Context context, String[] dartVmArgs, PlatformViewsController platformViews,
            boolean automaticallyRegisterPlugins, boolean waitForRestorationData) {
        this(context);
    }

    public FlutterRenderer getRenderer() {
        return renderer;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public LifecycleChannel getLifecycleChannel() {
        return lifecycleChannel;
    }

    public void destroy() {
        destroyed = true;
        lifecycleChannel.appIsDetached();
    }
}
