// Stand-in for Flutter's FlutterActivity (R8 name g1.c_2): onCreate creates the engine, runs the configure hook
// e(engine) and the Dart entry point; onDestroy runs the clean-up hook g() and destroys the engine.
package g1;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import dart.EntryPoint;
import embedding.RenderMode;
import io.flutter.embedding.android.FlutterActivityAndFragmentDelegate;
import states.AppState;

public class c_2 extends Activity {
    public FlutterActivityAndFragmentDelegate e;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        e = new FlutterActivityAndFragmentDelegate();
        e.b = new h1.c_2(this);
        e(e.b);
        e.b.c.executeEntrypoint(new EntryPoint("flutter_assets", null, getDartEntrypointFunctionName()), null);
        // The Flutter view's place in the content view.
        setContentView(new FrameLayout(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (e != null && e.b != null) e.b.lifecycleChannel.sendState(AppState.RESUMED, true);
    }

    @Override
    public void onDestroy() {
        if (e != null && e.b != null) {
            g();
            if (!e.g) e.b.destroy();
            e.b = null;
        }
        super.onDestroy();
    }

    /** configureFlutterEngine. */
    public void e(h1.c_2 engine) {
    }

    /** cleanUpFlutterEngine. */
    public void g() {
    }

    /** getBackgroundMode. */
    public h_2 i() {
        return h_2.opaque;
    }

    public String getDartEntrypointFunctionName() {
        return "main";
    }

    public RenderMode getRenderMode() {
        return RenderMode.surface;
    }
}
