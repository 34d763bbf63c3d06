// Stand-in for Flutter's FlutterView: a frame holding the render surface, attached to an engine.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterView extends FrameLayout {
    public FlutterEngine engine;

    public FlutterView(Context context, FlutterSurfaceView surface) {
        super(context);
        addView(surface);
    }

    public void attachToFlutterEngine(FlutterEngine flutterEngine) {
        engine = flutterEngine;
    }

    public void detachFromFlutterEngine() {
        engine = null;
    }
}
