// Stand-in for Flutter's FlutterActivity: onCreate creates the engine, runs configureFlutterEngine and the Dart
// entry point; onDestroy runs cleanUpFlutterEngine and destroys the engine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterActivity extends Activity {
    public FlutterActivityAndFragmentDelegate delegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate = new FlutterActivityAndFragmentDelegate();
        delegate.flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(delegate.flutterEngine);
        delegate.flutterEngine.getDartExecutor().executeDartEntrypoint(
                new DartExecutor.DartEntrypoint("flutter_assets", null, getDartEntrypointFunctionName()), null);
        // The Flutter view's place in the content view.
        setContentView(new FrameLayout(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (delegate != null && delegate.flutterEngine != null) delegate.flutterEngine.getLifecycleChannel().appIsResumed();
    }

    @Override
    public void onDestroy() {
        if (delegate != null && delegate.flutterEngine != null) {
            cleanUpFlutterEngine(delegate.flutterEngine);
            if (!delegate.isFlutterEngineFromHost) delegate.flutterEngine.destroy();
            delegate.flutterEngine = null;
        }
        super.onDestroy();
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterActivityLaunchConfigs.BackgroundMode getBackgroundMode() {
        return FlutterActivityLaunchConfigs.BackgroundMode.opaque;
    }

    public String getDartEntrypointFunctionName() {
        return "main";
    }

    public RenderMode getRenderMode() {
        return RenderMode.surface;
    }
}
