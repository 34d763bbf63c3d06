package app.obrilix;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.flutter.plugin.common.MethodCall;
import app.vision.BackgroundGradientTask;
import app.vision.Logger;
import app.vision.ModelLoadTask;
import app.vision.RenderStateTask;
import app.vision.SteeringAngleTask;
import app.vision.SurfaceSizeTask;
import app.vision.TouchInputTask;
import app.vision.VehicleCallbackTask;
import app.vision.VehicleRenderer;
import app.vision.VehicleToggleTask;
import io.flutter.view.TextureRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import io.flutter.plugin.common.MethodChannel;

/**
 * The {@code talbevo_gles_vehicle} channel's object: puts the vehicle renderer on a SurfaceView
 * behind the Flutter view (or on a Flutter texture), hands the channel's calls to the renderer's GL
 * thread as tasks and sends the renderer's events back to Dart.
 */
public final class GlesVehicleBridge {
    public final Activity activity;
    public final MethodChannel channel;
    public final TextureRegistry textures;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public VehicleRenderer renderer;
    public Surface surface;
    public Map initOptions;
    public SurfaceView surfaceView;
    public TextureRegistry.SurfaceTextureEntry texture;

    public GlesVehicleBridge(Activity activity, MethodChannel channel, TextureRegistry textures) {
        this.activity = activity;
        this.channel = channel;
        this.textures = textures;
    }

    /** Events go out on the main thread, whichever thread reports them. */
    public void sendEvent(String name, Map args) {
        mainHandler.post(() -> channel.invokeMethod(name, args, null));
    }

    public void notifySurfaceSize(int width, int height) {
        HashMap<String, Object> size = new HashMap<>();
        size.put("width", width);
        size.put("height", height);
        sendEvent("onSurfaceSize", size);
    }

    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "attachSurfaceView": {
                // The renderer is made by GlesVehicleSurfaceCallback once the view has a size.
                initOptions = (Map) call.arguments;
                if (surfaceView == null) {
                    surfaceView = new SurfaceView(activity);
                    surfaceView.getHolder().addCallback(new GlesVehicleSurfaceCallback(0, this));
                    ViewGroup content = activity.findViewById(android.R.id.content);
                    content.addView(surfaceView, 0, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                }
                result.success(true);
                return;
            }
            case "createTexture": {
                release();
                initOptions = (Map) call.arguments;
                texture = textures.createSurfaceTexture();
                VehicleRenderer created = new VehicleRenderer(activity.getApplicationContext(),
                        texture.surfaceTexture(), new VehicleEventSender(this, 0));
                renderer = created;
                try {
                    created.initOnGlThread(intArg(call, "width", 1), intArg(call, "height", 1), initOptions);
                } catch (Exception e) {
                    Logger.warn("TalbevoGlesVehicle", "texture renderer init failed", e);
                    release();
                    result.error("INIT_FAILED", e.getMessage(), null);
                    return;
                }
                result.success(texture.id());
                return;
            }
            case "dispose":
                stop();
                release();
                result.success(null);
                return;
        }
        VehicleRenderer r = renderer;
        if (r == null || r.released || r.glHandler == null) {
            result.error("NO_RENDERER", "vehicle renderer not initialized", null);
            return;
        }
        Runnable task;
        switch (call.method) {
            case "loadModel":
                task = new ModelLoadTask(r, SystemHelper.toStringList(call.argument("carPaintedMaterialNames")),
                        SystemHelper.toStringList(call.argument("bodyPaintedMaterialNames")),
                        SystemHelper.toStringList(call.argument("excludedMaterialNames")),
                        SystemHelper.toStringList(call.argument("includedMaterialNames")),
                        scales(call.argument("carPaintDiffuseScales")), intArg(call, "glTier", r.glTier),
                        (String) call.argument("assetPath"));
                break;
            case "setBackgroundGradient": {
                List top = call.argument("top"), bottom = call.argument("bottom"), stops = call.argument("stops");
                task = new BackgroundGradientTask(r, num(top, 0), num(top, 1), num(top, 2),
                        num(bottom, 0), num(bottom, 1), num(bottom, 2), num(stops, 0), num(stops, 1));
                break;
            }
            case "setSteeringAngle":
                task = new SteeringAngleTask(r, ((Number) call.argument("angle")).doubleValue());
                break;
            case "setDriveOverlayLevel":
                task = new VehicleCallbackTask(r, intArg(call, "level", 0), 0);
                break;
            case "setGlTier":
                task = new VehicleCallbackTask(r, intArg(call, "tier", 1), 1);
                break;
            case "setReflectionEnabled":
            case "setDriveOverlayEnabled":
            case "setDriveOverlayActive":
            case "setHeadlightGlowEnabled":
            case "setCameraControlEnabled":
            case "setKeyLightEnabled":
                task = new VehicleToggleTask(r, Boolean.TRUE.equals(call.argument("enabled")),
                        List.of("setReflectionEnabled", "setDriveOverlayEnabled", "setDriveOverlayActive",
                                "setHeadlightGlowEnabled", "setCameraControlEnabled", "setKeyLightEnabled")
                                .indexOf(call.method));
                break;
            case "setBodyTint": {
                List rgb = call.argument("color");
                task = () -> r.setBodyTint((float) num(rgb, 0), (float) num(rgb, 1), (float) num(rgb, 2));
                break;
            }
            case "clearBodyTint":
                task = new RenderStateTask(r, 0);
                break;
            case "pause":
                r.paused = true;
                task = new RenderStateTask(r, 1);
                break;
            case "resume":
                r.paused = false;
                task = new RenderStateTask(r, 2);
                break;
            case "touch":
                task = new TouchInputTask(r, intArg(call, "action", -1),
                        (float) ((Number) call.argument("x")).doubleValue(), (float) ((Number) call.argument("y")).doubleValue());
                break;
            case "setSurfaceSize":
                task = new SurfaceSizeTask(r, intArg(call, "width", 1), intArg(call, "height", 1));
                break;
            default:
                result.notImplemented();
                return;
        }
        r.glHandler.post(task);
        result.success(null);
    }

    /** Pauses drawing and takes the SurfaceView off the screen. */
    public void stop() {
        VehicleRenderer r = renderer;
        if (r != null && !r.released && r.glHandler != null) {
            r.paused = true;
            r.glHandler.post(new RenderStateTask(r, 1));
        }
        if (surfaceView != null && surfaceView.getParent() != null) {
            ((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
        }
        surfaceView = null;
    }

    public void release() {
        if (renderer != null) renderer.release();
        renderer = null;
        surface = null;
        if (texture != null) texture.release();
        texture = null;
    }

    static int intArg(MethodCall call, String key, int fallback) {
        Object value = call.argument(key);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    static double num(List values, int index) {
        return ((Number) values.get(index)).doubleValue();
    }

    static Map scales(Object value) {
        HashMap<String, float[]> out = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry entry : ((Map<?, ?>) value).entrySet()) {
                List list = (List) entry.getValue();
                float[] scale = new float[list.size()];
                for (int i = 0; i < scale.length; i++) scale[i] = (float) num(list, i);
                out.put((String) entry.getKey(), scale);
            }
        }
        return out;
    }
}
