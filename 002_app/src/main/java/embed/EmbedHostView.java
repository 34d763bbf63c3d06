package embed;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import app.obrilix.EmbedTarget;
import app.obrilix.HostSurfaceState;
import app.vision.EmbedGlRenderer;
import app.vision.EmbedGlSetupTask;
import app.vision.Logger;

import java.util.HashMap;

/**
 * The {@code talbevo_embed_surface} channel's object: other apps shown inside the main screen,
 * behind the Flutter view. Each target id gets a window (a SurfaceView in {@code container} at the
 * bounds Dart gives), a GL renderer whose input surface backs a virtual display, and the app
 * launched onto that display.
 */
public final class EmbedHostView {
    static final String TAG = "TalbevoEmbedHost";
    public final Activity activity;
    public final FrameLayout container;
    public final HashMap<String, EmbedTarget> targets = new HashMap<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public EmbedHostView(Activity activity) {
        this.activity = activity;
        this.container = new FrameLayout(activity);
    }

    static int intArg(MethodCall call, String key) {
        Object value = call.argument(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String id = call.argument("id");
        EmbedTarget target = id == null ? null : targets.get(id);
        int width = Math.max(1, intArg(call, "width")), height = Math.max(1, intArg(call, "height"));
        switch (call.method) {
            case "create": {
                if (id == null) {
                    result.error("BAD_ARGS", "id is required", null);
                    return;
                }
                if (target != null) release(target);
                target = new EmbedTarget(this, id);
                target.view = new SurfaceView(activity);
                HostSurfaceState state = new HostSurfaceState(target, width, height);
                target.view.getHolder().addCallback(state);
                container.addView(target.view, bounds(call, width, height));
                targets.put(id, target);
                target.renderer = new EmbedGlRenderer(mainHandler, state, width, height);
                result.success(true);
                return;
            }
            case "getDisplayId":
                result.success(target == null || target.virtualDisplay == null ? null
                        : target.virtualDisplay.getDisplay().getDisplayId());
                return;
        }
        if (target == null) {
            result.error("NO_TARGET", "no embed target " + id, null);
            return;
        }
        switch (call.method) {
            case "setBounds":
                target.view.setLayoutParams(bounds(call, width, height));
                if (target.renderer != null) target.renderer.glHandler.post(new EmbedGlSetupTask(target.renderer, width, height, 1));
                if (target.virtualDisplay != null) {
                    target.virtualDisplay.resize(width, height, activity.getResources().getDisplayMetrics().densityDpi);
                }
                result.success(null);
                return;
            case "setVisible": {
                target.visible = Boolean.TRUE.equals(call.argument("visible"));
                target.view.setVisibility(target.visible ? View.VISIBLE : View.INVISIBLE);
                if (target.virtualDisplay != null && target.renderer != null) {
                    target.virtualDisplay.setSurface(target.visible ? target.renderer.surface : null);
                }
                result.success(null);
                return;
            }
            case "launch": {
                if (target.virtualDisplay == null) {
                    result.error("NO_DISPLAY", "virtual display not ready", null);
                    return;
                }
                Intent intent = activity.getPackageManager()
                        .getLaunchIntentForPackage((String) call.argument("packageName"));
                if (intent == null) {
                    result.error("NOT_FOUND", "no launcher activity", null);
                    return;
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                ActivityOptions options = ActivityOptions.makeBasic()
                        .setLaunchDisplayId(target.virtualDisplay.getDisplay().getDisplayId());
                activity.startActivity(intent, options.toBundle());
                result.success(true);
                return;
            }
            case "release":
                release(target);
                result.success(null);
                return;
            default:
                result.notImplemented();
        }
    }

    static FrameLayout.LayoutParams bounds(MethodCall call, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = intArg(call, "x");
        params.topMargin = intArg(call, "y");
        return params;
    }

    /** The virtual display drawing into the renderer's input surface; null when it can't be made. */
    public void createVirtualDisplay(EmbedTarget target, Surface surface, int width, int height) {
        try {
            DisplayManager displays = activity.getSystemService(DisplayManager.class);
            target.virtualDisplay = displays.createVirtualDisplay("talbevo-embed-" + target.id, width, height,
                    activity.getResources().getDisplayMetrics().densityDpi, surface,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
            Logger.info(TAG, "[" + target.id + "] VD created " + width + "x" + height);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "[" + target.id + "] createVirtualDisplay failed", e);
            target.virtualDisplay = null;
        }
    }

    void release(EmbedTarget target) {
        targets.remove(target.id);
        if (target.virtualDisplay != null) target.virtualDisplay.release();
        target.virtualDisplay = null;
        if (target.renderer != null) target.renderer.release();
        target.renderer = null;
        container.removeView(target.view);
    }
}
