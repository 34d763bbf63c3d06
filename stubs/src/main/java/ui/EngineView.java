// Stand-in for Flutter's FlutterView: a frame holding the render surface, attached to an engine.
package ui;

import android.content.Context;
import android.widget.FrameLayout;

public class EngineView extends FrameLayout {
    public h1.c_2 engine;

    public EngineView(Context context, EngineSurfaceView surface) {
        super(context);
        addView(surface);
    }

    public void attach(h1.c_2 engine) {
        this.engine = engine;
    }

    public void detach() {
        engine = null;
    }
}
