// Stand-in for Flutter's FlutterSurfaceView.
package ui;

import android.content.Context;
import android.view.SurfaceView;

public class EngineSurfaceView extends SurfaceView {
    public EngineSurfaceView(Context context) {
        super(context);
    }
}
