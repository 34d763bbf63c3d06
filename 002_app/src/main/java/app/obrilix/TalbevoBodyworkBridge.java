/*
 * Connects a Flutter event stream and Flutter method calls to vehicle bodywork state. When the HAL
 * client socket is connected, onListen subscribes to the three bodywork events and
 * invokeBodyworkMethod forwards each call as a HAL RPC. Otherwise onListen posts an attach task to
 * the main handler, and method calls fall back to BodyworkDevice only in stub mode. attachListener
 * reaches the BYD bodywork device through reflection and registers a listener, or schedules a
 * delayed poll if registration fails, while attachDl5BodyListener attaches the DL5 body listener
 * instead. All outgoing events pass through sendEvent, which posts them to the main thread, and
 * detachListeners tears down each source it finds set.
 */
package app.obrilix;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.bodywork.BodyworkListenerAdapter;
import app.tasks.TaskRunnable;
import app.vision.AvmCameraDiscovery;
import app.vision.CameraStringStore;
import app.vision.GrantingContextWrapper;
import app.vision.HalApiClient;
import app.vision.Logger;
import car.bodywork.BodyworkDevice;
import car.telemetry.TalbevoDl5BodyPowerListener;
import talbevo.tasks.PendingCallback;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.EventChannel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bodywork bridge: serves bodywork method calls through the HAL service or the DL5 device, and
 * streams power-level events from the HAL subscription, the BYD bodywork device or the DL5 body listener.
 */
public final class TalbevoBodyworkBridge implements EventChannel.StreamHandler {

    /**
     * Five increasing delays in milliseconds: doubling from 1000 up to 8000, then 15000 as the
     * last step.
     */
    public static final long[] retryDelaysMs = {1000L, 2000L, 4000L, 8000L, 15000L};

    /**
     * The same list is passed to subscribe in onListen and to unsubscribe in detachListeners, so
     * both calls name the same three events.
     */
    public static final List<String> bodyworkEvents = Collections.unmodifiableList(Arrays.asList(
            "bodywork.onPowerLevelChanged", "bodywork.onWindowOpenPercentChanged",
            "bodywork.onDoorStateChanged"));

    public final Context appContext;
    public final Activity activity;
    /**
     * Bound to the main looper, so attach tasks, the poll runnable and event deliveries posted
     * here all run on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by onListen and cleared by onCancel; sendEvent drops every event while this is null.
     */
    public EventChannel.EventSink eventSink;
    public BodyworkListenerAdapter listener;
    /**
     * Non-null while a HAL subscription is active; onListen returns early when it is already set,
     * so a repeated listen does not subscribe a second time.
     */
    public BodyworkEventListener subscription;
    /** Reflection: {@code BYDAutoBodyworkDevice} instance. */
    public Object device;
    /**
     * Last power level read from the device; null before the first successful read and after every
     * detach or attach.
     */
    public Integer lastPowerLevel;
    /**
     * Pending attach task that cancelAttachRetry removes from the handler; attachAttempts is reset
     * to 0 at the start of each non-HAL listen.
     */
    public BodyworkAttachTask attachRetry;
    /**
     * Set only in polling mode; removed from the handler whenever polling restarts or listeners
     * are detached.
     */
    public TaskRunnable pollRunnable;
    public int attachAttempts = 0;
    public TalbevoDl5BodyPowerListener bodyListener;

    /** True while the last reported power level was 0. */
    public static volatile boolean vehiclePowerOff = false;

    /** Delay before the first power level poll. */
    private static final long POWER_LEVEL_POLL_MS = 2000L;

    public TalbevoBodyworkBridge(Context context, Activity activity) {
        // Keeps the application context rather than the given one, so the stored reference does
        // not depend on any one Activity.
        this.appContext = context.getApplicationContext();
        this.activity = activity;
    }

    public static void logListenerMode(String mode) {
        Logger.info("TalbevoBodywork",
                "=== Bodywork power listener ACTIVE (mode=" + mode + ") — callbacks or poll running ===");
    }

    /** Unwraps reflection wrappers so the description shows the underlying class and message. */
    public static String describeError(Throwable t) {
        // Example: an InvocationTargetException wrapping IllegalStateException("x") gives
        // "InvocationTargetException <- java.lang.IllegalStateException: x"; an unwrapped
        // exception gives only its full class name and message, and a wrapper with a null cause is
        // kept as it is.
        Throwable root = t;
        while (root instanceof java.lang.reflect.InvocationTargetException && root.getCause() != null) {
            root = root.getCause();
        }
        String s = root.getClass().getName() + ": " + root.getMessage();
        if (root != t) {
            s = t.getClass().getSimpleName() + " <- " + s;
        }
        return s;
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        // The sink is stored before attaching, so events sent during attachment can reach it.
        eventSink = events;
        Logger.info("TalbevoBodywork", "EventChannel subscribed: bodywork power stream (attaching listener…)");
        HalApiClient halClient = HalDaemonManager.halClient;
        // A connected HAL socket takes priority; the reflection or DL5 route is used only when it
        // is absent or disconnected.
        if (halClient != null && halClient.isSocketConnected()) {
            if (subscription != null) return;
            subscription = new BodyworkEventListener(1, this);
            halClient.subscribe(bodyworkEvents, subscription);
        } else {
            // Resets the attempt counter and drops any pending retry before posting a fresh attach
            // task, so a stale retry does not run alongside the new one.
            attachAttempts = 0;
            cancelAttachRetry();
            mainHandler.post(new BodyworkAttachTask(this, 0));
        }
    }

    @Override
    public final void onCancel() {
        // Teardown is posted, but the sink is cleared at once, so any sendEvent called after this
        // returns is dropped even before the teardown task runs.
        mainHandler.post(new BodyworkAttachTask(this, 1));
        eventSink = null;
    }

    public final void cancelAttachRetry() {
        if (attachRetry != null) {
            mainHandler.removeCallbacks(attachRetry);
            attachRetry = null;
        }
    }

    public final void detachListeners() {
        cancelAttachRetry();
        // The DL5 listener is detached only in stub mode; the field is cleared before detach() so
        // it never refers to a listener being torn down.
        if (AvmCameraDiscovery.isStubMode() && bodyListener != null) {
            TalbevoDl5BodyPowerListener bl = bodyListener;
            bodyListener = null;
            bl.detach();
        }
        // Device and listener are captured before the fields are reset, so they can still be
        // unregistered below after the shared state is cleared.
        Object holdDevice = device;
        BodyworkListenerAdapter holdListener = listener;
        if (pollRunnable != null) {
            mainHandler.removeCallbacks(pollRunnable);
            pollRunnable = null;
        }
        if (subscription != null) {
            HalApiClient halClient = HalDaemonManager.halClient;
            if (halClient != null) {
                halClient.unsubscribe(bodyworkEvents, subscription);
            }
            subscription = null;
        }
        device = null;
        listener = null;
        lastPowerLevel = null;
        // Unregistering needs both; a device without a listener is the polling case, whose poll
        // was already stopped above.
        if (holdDevice == null || holdListener == null) {
            if (holdDevice != null) {
                Logger.info("TalbevoBodywork", "=== Bodywork power listener INACTIVE (EventChannel cancelled; poll stopped or no listener) ===");
            }
            return;
        }
        try {
            // The device class is only known at runtime, so overloads are scanned by name; the
            // first single-parameter unregisterListener whose parameter type accepts the adapter
            // is invoked.
            for (Method m : holdDevice.getClass().getMethods()) {
                if (!"unregisterListener".equals(m.getName())) continue;
                Class<?>[] p = m.getParameterTypes();
                if (p.length != 1) continue;
                if (p[0].isAssignableFrom(BodyworkListenerAdapter.class)) {
                    m.invoke(holdDevice, holdListener);
                    Logger.info("TalbevoBodywork", "unregisterListener ok");
                    Logger.info("TalbevoBodywork", "=== Bodywork power listener INACTIVE (unregistered from BYD device) ===");
                    return;
                }
            }
            Logger.warn("TalbevoBodywork", "unregisterListener: no matching overload");
        } catch (Throwable t) {
            Logger.warn("TalbevoBodywork", "unregisterListener", t);
        }
    }

    public final boolean attachDl5BodyListener() {
        // Detaches any earlier DL5 listener first, so at most one is attached through this field.
        if (bodyListener != null) {
            bodyListener.detach();
            bodyListener = null;
        }
        BodyworkListener adapter = new BodyworkListener(this);
        TalbevoDl5BodyPowerListener candidate = new TalbevoDl5BodyPowerListener(appContext, adapter);
        // A candidate that fails to attach is still detached, bodyListener stays null, and an
        // attach_failed event is sent; false tells the caller no listener is running.
        if (!candidate.attach()) {
            candidate.detach();
            HashMap<String, Object> errMap = new HashMap<>();
            errMap.put("error", "DL5 direct body listener attach failed");
            errMap.put("event", "attach_failed");
            sendEvent(errMap);
            return false;
        }
        // Stored only after attach() has returned true.
        bodyListener = candidate;
        sendEvent(buildEventMap("listener_mode", "mode", "dl5_direct", "hint", "CarBodyManager OnBodyChangedListener via CarAdapterService"));
        logListenerMode("dl5_direct");
        return true;
    }

    /**
     * Attaches a listener to the BYD bodywork device, falling back to polling {@code getPowerLevel()}
     * when the listener cannot be registered.
     */
    public final boolean attachListener() throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Clears any previous device, listener, poll or HAL subscription first. Exceptions from
        // Class.forName, getMethod and getInstance propagate to the caller, unlike those from
        // registerListener below.
        detachListeners();
        lastPowerLevel = null;
        Class<?> devCls = Class.forName("android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice");
        Method getInstance = devCls.getMethod("getInstance", Context.class);
        device = getInstance.invoke(null, GrantingContextWrapper.of(appContext));
        // A null instance ends the attach with an attach_failed event, leaving device null.
        if (device == null) {
            Logger.warn("TalbevoBodywork", "getInstance returned null");
            HashMap<String, Object> errMap = new HashMap<>();
            errMap.put("error", "getInstance returned null");
            errMap.put("event", "attach_failed");
            sendEvent(errMap);
            return false;
        }
        boolean absRegistered = false;
        // Any failure to find or invoke registerListener, including a missing listener class, is
        // logged and only switches to polling.
        try {
            Method reg = devCls.getMethod("registerListener",
                    Class.forName("android.hardware.bydauto.bodywork.AbsBYDAutoBodyworkListener"));
            BodyworkListenerAdapter adapter = new BodyworkListenerAdapter(new BodyworkListener(this));
            reg.invoke(device, adapter);
            listener = adapter;
            absRegistered = true;
        } catch (Throwable t) {
            Logger.debug("TalbevoBodywork", "bw7: " + t);
        }
        // Polling mode still returns true: a snapshot is read first, then the poll task is
        // scheduled.
        if (!absRegistered) {
            Logger.info("TalbevoBodywork", "No Abs listener or proxy disabled; polling getPowerLevel for onPowerLevelChanged-style deltas");
            sendEvent(buildEventMap("listener_mode", "mode", "polling", "hint", "Abs registerListener failed or USE_LISTENER_PROXY false"));
            readInitialPowerLevel();
            if (pollRunnable != null) {
                mainHandler.removeCallbacks(pollRunnable);
                pollRunnable = null;
            }
            // The first poll runs after POWER_LEVEL_POLL_MS, 2000 ms, following the snapshot read.
            pollRunnable = new TaskRunnable(3, this);
            mainHandler.postDelayed(pollRunnable, POWER_LEVEL_POLL_MS);
            logListenerMode("polling");
            return true;
        }
        // Listener mode: the registered adapter stays in listener so detachListeners can
        // unregister it later.
        Logger.info("TalbevoBodywork", "bw6");
        sendEvent(buildEventMap("listener_mode", "mode", "abs_subclass", "hint", "TalbevoBydBodyworkPowerListener"));
        readInitialPowerLevel();
        logListenerMode("abs_subclass");
        return true;
    }

    /** Prime {@code lastPowerLevel} and emit a snapshot of the current power level. */
    public final void readInitialPowerLevel() {
        // Read once into a local, so the null check and the reflective calls use the same
        // reference.
        Object dev = device;
        if (dev == null) return;
        try {
            Object initial = dev.getClass().getMethod("getPowerLevel").invoke(dev);
            // Results that are not an Integer are ignored, leaving lastPowerLevel unchanged and
            // sending no snapshot.
            if (initial instanceof Integer) {
                int v = (Integer) initial;
                lastPowerLevel = v;
                emitPowerLevel(v, "snapshot");
            }
        } catch (Throwable t) {
            Logger.debug("TalbevoBodywork", "initial getPowerLevel: " + t.getMessage());
        }
    }

    /**
     * Records whether the level is 0 and emits an onPowerLevelChanged event.
     *
     * @param level  raw power level integer from BYD
     * @param source origin of the value, sent with the event
     */
    public final void emitPowerLevel(int level, String source) {
        // Level 0 sets vehiclePowerOff to true; any other value clears it. The level is sent as a
        // string, so 3 becomes "3".
        vehiclePowerOff = (level == 0);
        sendEvent(buildEventMap("onPowerLevelChanged", "level", String.valueOf(level), "source", source));
    }

    public final void sendEvent(HashMap<String, Object> map) {
        // The sink is read at call time and handed to the posted callback, so the post carries the
        // sink current when sendEvent was called.
        if (eventSink == null) return;
        EventChannel.EventSink sink = eventSink;
        mainHandler.post(new PendingCallback(this, sink, map, 13));
    }

    /**
     * If key1 or key2 is "event" or the two keys are equal, a later put overwrites the earlier
     * value.
     */
    public static HashMap<String, Object> buildEventMap(String event, String key1, String value1, String key2, String value2) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("event", event);
        map.put(key1, value1);
        map.put(key2, value2);
        return map;
    }

    public static void invokeBodyworkMethod(Context context, MethodCall call, MethodChannel.Result result) {
        HalApiClient halClient = HalDaemonManager.halClient;
        if (halClient != null && halClient.isSocketConnected()) {
            try {
                JSONObject args = argumentsToJson(call);
                // 8000 ms timeout. A null reply falls through to the local path below, as does a
                // JSONException while building the arguments.
                Map<?, ?> hal = CameraStringStore.callHalRpc("bodywork", call.method, args, 8000L);
                if (hal != null) {
                    // Only Boolean.TRUE counts as success; a missing or non-boolean ok is reported
                    // as hal_rpc, with the error field stringified, so a null error becomes
                    // "null".
                    if (Boolean.TRUE.equals(hal.get("ok"))) {
                        result.success(SystemHelper.toResultValue(hal.get("value")));
                    } else {
                        result.error("hal_rpc", String.valueOf(hal.get("error")), null);
                    }
                    return;
                }
            } catch (JSONException e) {
                Logger.warn("TalbevoBodywork", "tryHalBodywork", e);
            }
        }
        // Without stub mode there is no local fallback, so a disconnected HAL or a null RPC reply
        // ends here.
        if (!AvmCameraDiscovery.isStubMode()) {
            result.error("hal_fallback_disabled", "Hal service call failed, and fallback is disabled", null);
            return;
        }
        try {
            // Each case checks its required Integer arguments and reports bad_args instead of
            // unboxing null; a non-Integer argument makes the cast throw, and the catch below
            // reports that as dl5_error.
            switch (call.method) {
                case "probe":
                    result.success(BodyworkDevice.probe(context));
                    break;
                case "getWindowOpenPercent": {
                    Integer area = (Integer) call.argument("area");
                    if (area == null) {
                        result.error("bad_args", "area is required", null);
                        break;
                    }
                    result.success(BodyworkDevice.getWindowOpenPercent(context, area.intValue()));
                    break;
                }
                case "setWindowCtrlState": {
                    Integer a = (Integer) call.argument("area");
                    Integer s = (Integer) call.argument("state");
                    if (a == null || s == null) {
                        result.error("bad_args", "area and state are required", null);
                        break;
                    }
                    result.success(BodyworkDevice.setWindowCtrlState(context, a.intValue(), s.intValue()));
                    break;
                }
                case "setWindowTargetPercent": {
                    Integer a = (Integer) call.argument("area");
                    Integer p = (Integer) call.argument("percent");
                    if (a == null || p == null) {
                        result.error("bad_args", "area and percent are required", null);
                        break;
                    }
                    result.success(BodyworkDevice.setWindowTargetPercent(context, a.intValue(), p.intValue()));
                    break;
                }
                case "setAllWindowState": {
                    Integer lf = (Integer) call.argument("lf");
                    Integer rf = (Integer) call.argument("rf");
                    Integer lr = (Integer) call.argument("lr");
                    Integer rr = (Integer) call.argument("rr");
                    if (lf == null || rf == null || lr == null || rr == null) {
                        result.error("bad_args", "lf, rf, lr, rr are all required", null);
                        break;
                    }
                    result.success(BodyworkDevice.setAllWindowState(context, lf.intValue(), rf.intValue(), lr.intValue(), rr.intValue()));
                    break;
                }
                case "getDoorState": {
                    Integer a = (Integer) call.argument("area");
                    if (a == null) {
                        result.error("bad_args", "area is required", null);
                        break;
                    }
                    result.success(BodyworkDevice.getDoorState(context, a.intValue()));
                    break;
                }
                case "getMoonRoofConfig":
                    result.success(BodyworkDevice.getMoonRoofConfig(context));
                    break;
                case "setDoorState":
                    result.error("dl5_not_implemented", "DL5 setDoorState not yet implemented", null);
                    break;
                case "setSunshadeState":
                    result.error("dl5_not_implemented", "DL5 setSunshadeState not yet implemented", null);
                    break;
                case "setMoonRoofState":
                    result.error("dl5_not_implemented", "DL5 setMoonRoofState not yet implemented", null);
                    break;
                case "setRoofPanelPercent":
                    result.error("dl5_not_implemented", "DL5 setRoofPanelPercent not yet implemented", null);
                    break;
                case "dumpDoorFeatureIds":
                case "dumpDeviceMethods":
                    result.error("dl5_not_applicable", "BYD diagnostic methods not available on DL5", null);
                    break;
                // Method names not matched above get notImplemented rather than an error.
                default:
                    result.notImplemented();
                    break;
            }
        } catch (Throwable t) {
            Logger.warn("TalbevoBodywork", "handleDl5Bodywork " + call.method, t);
            result.error("dl5_error", t.getClass().getName() + ": " + t.getMessage(), null);
        }
    }

    /**
     * Keys are stringified and entries with a null key or value are skipped; non-map arguments,
     * including null, give an empty object.
     */
    public static JSONObject argumentsToJson(MethodCall call) throws JSONException {
        JSONObject o = new JSONObject();
        Object raw = call.arguments;
        if (raw instanceof Map) {
            for (Object e : ((Map<?, ?>) raw).entrySet()) {
                Map.Entry<?, ?> me = (Map.Entry<?, ?>) e;
                if (me.getKey() != null && me.getValue() != null) {
                    o.put(String.valueOf(me.getKey()), me.getValue());
                }
            }
        }
        return o;
    }

}
