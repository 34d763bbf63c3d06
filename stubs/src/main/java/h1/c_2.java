// Stand-in for Flutter's FlutterEngine (R8 name h1.c_2): renderer b, Dart executor c (messenger c.i), lifecycle.
package h1;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.renderer.n_2;
import io.flutter.plugin.platform.PlatformViewsController;
import lifecycle.LifecycleNotifier;
import states.AppState;

public class c_2 {
    public final Context context;
    public final n_2 b = new n_2();
    public final DartExecutor c = new DartExecutor();
    public final LifecycleNotifier lifecycleChannel = new LifecycleNotifier();
    public boolean destroyed;

    public c_2(Context context) {
        this.context = context;
    }

    public c_2(Context context, String[] dartVmArgs, PlatformViewsController platformViews,
            boolean automaticallyRegisterPlugins, boolean waitForRestorationData) {
        this(context);
    }

    public void destroy() {
        destroyed = true;
        lifecycleChannel.sendState(AppState.DETACHED, false);
    }
}
