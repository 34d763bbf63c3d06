// Stand-in for Flutter's FlutterView: a frame holding the render surface, attached to an engine.
package ui;

import android.content.Context;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class EngineView extends FrameLayout {
    public FlutterEngine engine;

    public EngineView(Context context, EngineSurfaceView surface) {
        super(context);
        addView(surface);
    }

    public void attach(FlutterEngine engine) {
        this.engine = engine;
    }

    public void detach() {
        engine = null;
    }
}
