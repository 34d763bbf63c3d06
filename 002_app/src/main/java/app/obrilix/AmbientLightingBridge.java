/*
 * Drives the cabin ambient lighting through RPCs to the HAL "setting" service and answers three
 * Flutter method-channel calls. applyAmbientState writes a colour and a brightness.
 * cacheCurrentState saves the current values into the cached fields, and restoreCachedState writes
 * them back, or re-applies the temperature colour while that mode is overriding. Door alert and
 * temperature mode each subscribe a VehicleEventListener on the shared HAL client when enabled and
 * drop it when disabled. overrideActive, restoreSuppressed and tempColor decide what a restore
 * writes. HAL failures surface as IllegalStateException, which onMethodCall turns into an error
 * result.
 */
package app.obrilix;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.bridge.ActionRunnable;
import app.vision.CameraStringStore;
import app.vision.GrantingContextWrapper;
import app.vision.HalApiClient;
import app.vision.Logger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Talbevo — Ambient Lighting Bridge.
 *
 * Reads and writes the cabin ambient lighting (IAL) through the "setting" HAL service:
 * a colour index (1..31) plus a brightness (0..5) per area.
 *
 * Two features:
 *  - temperature colour mode, subscribed to ac.onTemperatureChanged / ac.onTemperatureUnitChanged;
 *  - door-open red alert, subscribed to bodywork.onDoorStateChanged.
 *
 * Method calls: setDoorAlertEnabled, setEnabled (temperature mode) and setColor.
 */
public final class AmbientLightingBridge implements MethodChannel.MethodCallHandler {

    /** Default door-alert red on the 31-colour palette. */
    private static final int RED_COLOR_3ZONE = 0x19;

    /** Both ambient areas at once. */
    private static final int AREA_BOTH = 3;

    /**
     * Non-null only while temperature mode is subscribed; a second enable reuses it instead of
     * subscribing again.
     */
    public VehicleEventListener acListener;
    /**
     * Guards setTemperatureModeEnabled so that repeating the same value does nothing.
     */
    public boolean temperatureModeEnabled;
    // Temperature mode currently drives the ambient colour.
    public boolean overrideActive;
    /**
     * Posted on handler; disabling temperature mode removes it from the queue and clears it, so it
     * cannot run after the mode is off.
     */
    public ActionRunnable pendingReapply;
    /**
     * Non-null only while subscribed to bodywork.onDoorStateChanged; disabling unsubscribes it and
     * sets it back to null.
     */
    public VehicleEventListener doorListener;
    /**
     * Guards setDoorAlertEnabled so that repeating the same value does nothing.
     */
    public boolean doorAlertEnabled;
    // Door alert tint is showing; restoring is held off while set.
    public boolean restoreSuppressed;
    /**
     * Set back to 0 whenever the door alert is disabled.
     */
    public int doorAlertCount;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    // Last colour written by temperature mode (-1 = none).
    public int tempColor = -1;
    /**
     * Starts at 1 and is overwritten only when seedTempUnit reads a numeric unit; if both lookups
     * fail, the previous value stays.
     */
    public int tempUnit = 1;
    /**
     * Colour index used for the door alert; reset and re-resolved on each enable.
     */
    public int doorRedColor = RED_COLOR_3ZONE;

    // Ambient state snapshot restored later; -1 = nothing cached.
    public int cachedColor = -1;
    /**
     * Together with cachedColor and cachedArea, written only as a valid set by cacheCurrentState
     * and reset together to -1 by restoreCachedState.
     */
    public int cachedBrightness = -1;
    public int cachedArea = -1;
    /**
     * The application context, so the bridge does not keep a reference to the activity itself.
     */
    public final Context context;

    public AmbientLightingBridge(Activity activity) {
        context = activity.getApplicationContext();
    }

    /** Writes colour and brightness for an area. A rejected call throws IllegalStateException. */
    public static void applyAmbientState(int areaMask, int color, int brightness) {
        // The colour request is always sent before the brightness request, and both are sent
        // before either reply is checked; the ok checks come after both calls.
        try {
            // color: setIALColor {area, color, reserved};  brightness: setIALBrightness {area, brightness, reserved}
            // Both are required; a failure propagates to the caller.
            JSONObject ca = new JSONObject();
            ca.put("area", areaMask);
            ca.put("color", color);
            ca.put("reserved", 0);
            // 8000L is passed as the RPC timeout argument; a null map or a missing ok=true counts
            // as failure.
            Map rc = CameraStringStore.callHalRpc("setting", "setIALColor", ca, 8000L);
            JSONObject ba = new JSONObject();
            ba.put("area", areaMask);
            ba.put("brightness", brightness);
            ba.put("reserved", 0);
            Map rb = CameraStringStore.callHalRpc("setting", "setIALBrightness", ba, 8000L);
            if (rc == null || rb == null || !Boolean.TRUE.equals(rc.get("ok")) || !Boolean.TRUE.equals(rb.get("ok"))) {
                // A thrown IllegalStateException passes through the rethrow below, while other
                // throwables are only logged. So callers must expect this exception alone.
                throw new IllegalStateException("Hal service call failed, and fallback is disabled");
            }
        } catch (JSONException je) {
            // Argument construction; logged, not rethrown.
            Logger.warn("TalbevoAmbientLightingBridge", "setIAL HAL RPC args", je);
        } catch (IllegalStateException ise) {
            // Rethrown so it is not swallowed by the Throwable catch below.
            throw ise;
        } catch (Throwable t) {
            Logger.warn("TalbevoAmbientLightingBridge", "setIAL failed: " + t);
        }
    }

    /**
     * cachedColor starts at -1 and is reset to -1 after a restore, so any value below 1 means the
     * slot is free.
     */
    public final void cacheCurrentState() {
        // Already cached — don't overwrite the original state.
        if (cachedColor < 1) {
            try {
                // The active area is read first, because colour and brightness are then read for
                // that area.
                Map areaResult = CameraStringStore.callHalRpc("setting", "getIALArea", new JSONObject(), 8000L);
                Object areaValue;
                Integer area;
                if (areaResult != null && Boolean.TRUE.equals(areaResult.get("ok"))
                        && (areaValue = areaResult.get("value")) instanceof Number) {
                    area = ((Number) areaValue).intValue();
                } else {
                    area = null;
                }
                Integer brightness;
                Integer color;
                if (area != null) {
                    // Both areas (3) are read back through area 1.
                    int readArea;
                    // Example: the HAL reports area 3, so colour and brightness are read from area
                    // 1, while cachedArea keeps 3, so a later restore writes both zones.
                    if (area.intValue() == AREA_BOTH) {
                        readArea = 1;
                    } else {
                        readArea = area;
                    }
                    // Any area other than 1, 2 or 3 returns with nothing cached.
                    if (readArea != 1 && readArea != 2) {
                        Logger.debug("TalbevoAmbientLightingBridge", "cacheCurrentState: unexpected area=" + area);
                        return;
                    }
                    JSONObject colorArgs = new JSONObject();
                    colorArgs.put("area", readArea);
                    Map colorResult = CameraStringStore.callHalRpc("setting", "getIALColor", colorArgs, 8000L);
                    Object colorValue;
                    if (colorResult != null && Boolean.TRUE.equals(colorResult.get("ok"))
                            && (colorValue = colorResult.get("value")) instanceof Number) {
                        color = ((Number) colorValue).intValue();
                    } else {
                        color = null;
                    }
                    JSONObject brightnessArgs = new JSONObject();
                    brightnessArgs.put("area", readArea);
                    Map brightnessResult = CameraStringStore.callHalRpc("setting", "getIALBrightness", brightnessArgs, 8000L);
                    if (brightnessResult != null && Boolean.TRUE.equals(brightnessResult.get("ok"))) {
                        Object brightnessValue = brightnessResult.get("value");
                        if (brightnessValue instanceof Number) {
                            brightness = ((Number) brightnessValue).intValue();
                        } else {
                            brightness = null;
                        }
                    } else {
                        brightness = null;
                    }
                } else {
                    brightness = null;
                    color = null;
                }
                if (area == null || color == null || brightness == null) {
                    // Caught by the Throwable handler below and logged at debug level, so a failed
                    // read never reaches the caller; it only leaves the cache empty.
                    throw new IllegalStateException("Hal service call failed, and fallback is disabled");
                }
                // Values are cached only when colour >= 1 and brightness is in 0..5; otherwise
                // nothing is stored and the cache stays free.
                if (color.intValue() >= 1 && brightness.intValue() >= 0 && brightness.intValue() <= 5) {
                    cachedColor = color;
                    cachedBrightness = brightness;
                    cachedArea = area;
                    Logger.info("TalbevoAmbientLightingBridge",
                            "cached state: halColor=" + color + " brightness=" + brightness + " area=" + area);
                    return;
                }
                Logger.debug("TalbevoAmbientLightingBridge",
                        "cacheCurrentState: out of range halColor=" + color + " brightness=" + brightness);
                return;
            } catch (Throwable t) {
                Logger.debug("TalbevoAmbientLightingBridge", "cacheCurrentState failed: " + t.getMessage());
            }
        }
    }

    /**
     * Callers reach this when the door alert is disabled or when temperature mode turns off while
     * overriding.
     */
    public final void restoreCachedState() {
        // While the door alert tint is showing, the call returns early and leaves the snapshot in
        // place for the later restore.
        if (restoreSuppressed) {
            return;
        }
        // While temperature mode is overriding, its colour is written at brightness 5 to both
        // areas, and the snapshot is kept, not cleared.
        if (overrideActive && tempColor > 0) {
            Logger.info("TalbevoAmbientLightingBridge", "override deactivated, re-applying temp halColor=" + tempColor);
            applyAmbientState(AREA_BOTH, tempColor, 5);
            return;
        }
        if (cachedColor < 1) {
            Logger.debug("TalbevoAmbientLightingBridge", "restoreCachedState: nothing cached");
        } else {
            Logger.info("TalbevoAmbientLightingBridge", "restoring: halColor=" + cachedColor
                + " brightness=" + cachedBrightness + " area=" + cachedArea);
            // An IllegalStateException from this write propagates before the fields below are
            // cleared, so the snapshot survives for another attempt.
            applyAmbientState(cachedArea, cachedColor, cachedBrightness);
        }
        // Clearing after the write frees the cache, so the next cacheCurrentState reads fresh HAL
        // values.
        cachedColor = -1;
        cachedBrightness = -1;
        cachedArea = -1;
    }

    /** Reads the temperature unit at enable: HAL first, then the AC device by reflection. */
    private void seedTempUnit() {
        try {
            {
                // The HAL value is used only if the reply is ok and its value is a Number;
                // anything else falls through to the device lookup.
                Map r = CameraStringStore.callHalRpc("ac", "getTemperatureUnit", new JSONObject(), 8000L);
                if (r != null && Boolean.TRUE.equals(r.get("ok")) && r.get("value") instanceof Number) {
                    tempUnit = ((Number) r.get("value")).intValue();
                    Logger.info("TalbevoAmbientLightingBridge", "seedTempUnit (HAL): " + tempUnit);
                    return;
                }
            }
            // Reflection is used for the device lookup. Any missing class or method, or a failed
            // invocation, ends in the catch and leaves tempUnit unchanged.
            Class<?> acClass = Class.forName("android.hardware.bydauto.ac.BYDAutoAcDevice");
            Object acDev = acClass.getMethod("getInstance", Context.class)
                .invoke(null, GrantingContextWrapper.of(context));
            if (acDev == null) { Logger.debug("TalbevoAmbientLightingBridge", "seedTempUnit: AC device getInstance returned null"); return; }
            Object tu = acDev.getClass().getMethod("getTemperatureUnit").invoke(acDev);
            if (tu instanceof Number) {
                tempUnit = ((Number) tu).intValue();
                Logger.info("TalbevoAmbientLightingBridge", "am1 v=" + tempUnit);
            }
        } catch (Throwable t) {
            Logger.debug("TalbevoAmbientLightingBridge", "seedTempUnit failed: " + t.getMessage());
        }
    }

    // ---- door-open interior red alert ----
    public final void setDoorAlertEnabled(boolean enabled) {
        // Repeating the current state does nothing, so a second enable never subscribes twice.
        if (doorAlertEnabled == enabled) return;
        Logger.info("TalbevoAmbientLightingBridge", "setDoorAlertEnabled=" + enabled);
        if (enabled) {
            if (doorListener == null) {
                HalApiClient hc = HalDaemonManager.halClient;
                // Throws before subscribing when the HAL socket is down, leaving the flag false.
                // onMethodCall reports this as hal_unavailable.
                if (hc == null || !hc.isSocketConnected())
                    throw new IllegalStateException("HAL not connected — door alert requires talbevo_hal_api_service");
                // Built with the second argument 0; the temperature listener uses 1.
                doorListener = new VehicleEventListener(this, 0);
                hc.subscribe(Collections.singletonList("bodywork.onDoorStateChanged"), doorListener);
            }
            // Set only after a successful subscribe, so a HAL failure above leaves the alert off.
            doorAlertEnabled = true;
            // The red slot depends on the IAL colour config: config 3 uses index 5, otherwise 25.
            doorRedColor = RED_COLOR_3ZONE;
            try {
                // Any failure here only leaves doorRedColor at 25; unlike the subscribe step, it
                // never blocks enabling.
                Map cfg = CameraStringStore.callHalRpc("setting", "getIALColorConfig", new JSONObject(), 8000L);
                if (cfg != null && Boolean.TRUE.equals(cfg.get("ok"))) {
                    Object v = cfg.get("value");
                    // A value that is not a Number becomes -1, which keeps the default colour.
                    int palette = (v instanceof Number) ? ((Number) v).intValue() : -1;
                    if (palette == 3) doorRedColor = 5;
                    Logger.info("TalbevoAmbientLightingBridge", "IAL colour config=" + palette + " → door red=" + doorRedColor);
                } else {
                    Logger.info("TalbevoAmbientLightingBridge", "IAL colour config unavailable; door red stays " + RED_COLOR_3ZONE + " (31-colour palette)");
                }
            } catch (Throwable t) { Logger.debug("TalbevoAmbientLightingBridge", "resolveDoorAlertRedColor failed: " + t.getMessage()); }
        } else {
            doorAlertEnabled = false;
            if (doorListener != null) {
                HalApiClient hc = HalDaemonManager.halClient;
                // Unsubscribing is skipped if the client is gone, but the listener reference is
                // still dropped.
                if (hc != null) hc.unsubscribe(Collections.singletonList("bodywork.onDoorStateChanged"), doorListener);
                doorListener = null;
            }
            doorAlertCount = 0;
            // restoreSuppressed is cleared first, because restoreCachedState returns early while
            // it is set.
            if (restoreSuppressed) { restoreSuppressed = false; restoreCachedState(); }
        }
    }

    // ---- Temperature colour mode ----
    public final void setTemperatureModeEnabled(boolean enabled) {
        // Repeating the current state does nothing.
        if (temperatureModeEnabled == enabled) return;
        Logger.info("TalbevoAmbientLightingBridge", "setTemperatureModeEnabled=" + enabled);
        if (enabled) {
            // Seed the unit, then subscribe to temperature and unit changes.
            if (acListener == null) {
                // The unit is seeded before the socket check, so it is read even when the check
                // below then throws and the mode stays off.
                seedTempUnit();
                HalApiClient hc = HalDaemonManager.halClient;
                if (hc == null || !hc.isSocketConnected())
                    throw new IllegalStateException("Hal service call failed, and fallback is disabled");
                acListener = new VehicleEventListener(this, 1);
                hc.subscribe(Arrays.asList("ac.onTemperatureChanged", "ac.onTemperatureUnitChanged"), acListener);
            }
            // Reached only once a listener exists, so the flag never claims a mode that has no
            // subscription.
            temperatureModeEnabled = true;
        } else {
            temperatureModeEnabled = false;
            // Cancelled first so that a queued re-apply cannot write a temperature colour after
            // the mode is off.
            if (pendingReapply != null) { handler.removeCallbacks(pendingReapply); pendingReapply = null; }
            if (acListener != null) {
                HalApiClient hc = HalDaemonManager.halClient;
                if (hc != null) hc.unsubscribe(Arrays.asList("ac.onTemperatureChanged", "ac.onTemperatureUnitChanged"), acListener);
                acListener = null;
            }
            if (overrideActive) {
                overrideActive = false;
                // overrideActive and tempColor are cleared before the restore, so
                // restoreCachedState takes the cached-state path instead of re-applying the
                // temperature colour.
                tempColor = -1;
                restoreCachedState();
            }
        }
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "setDoorAlertEnabled": {
                // The argument is cast to Boolean; only a missing value is reported as bad_args.
                Boolean en = (Boolean) call.argument("enabled");
                if (en == null) { result.error("bad_args", "enabled required", null); return; }
                try { setDoorAlertEnabled(en); result.success(Boolean.TRUE); }
                catch (IllegalStateException e) { result.error("hal_unavailable", e.getMessage(), null); }
                return;
            }
            case "setEnabled": {
                Boolean en = (Boolean) call.argument("enabled");
                if (en == null) { result.error("bad_args", "enabled required", null); return; }
                // A HAL failure leaves temperatureModeEnabled unchanged and is reported as
                // hal_fallback_disabled.
                try { setTemperatureModeEnabled(en); result.success(Boolean.TRUE); }
                catch (IllegalStateException e) { result.error("hal_fallback_disabled", e.getMessage(), null); }
                return;
            }
            // One-shot colour write. An optional area targets one zone; absent = both zones (3).
            case "setColor": {
                Integer color = (Integer) call.argument("color");
                // Only the colour range 1..31 is checked here; area and brightness go to
                // applyAmbientState as given.
                if (color == null || color < 1 || color > 31) { result.error("bad_args", "color must be 1..31", null); return; }
                Integer area = (Integer) call.argument("area");
                Integer brightness = (Integer) call.argument("brightness");
                // Example: {color: 7} alone writes colour 7 to area 3 at brightness 5; {color: 7,
                // area: 2, brightness: 1} writes colour 7 to area 2 at brightness 1.
                int a = area != null ? area : AREA_BOTH;
                // Caller brightness when given; absent = full.
                int b = brightness != null ? brightness : 5;
                Logger.info("TalbevoAmbientLightingBridge", "setColor area=" + a + " color=" + color + " brightness=" + b);
                // The one-shot write leaves the cached fields and mode flags untouched.
                try { applyAmbientState(a, color, b); result.success(Boolean.TRUE); }
                catch (IllegalStateException e) { result.error("hal_fallback_disabled", e.getMessage(), null); }
                return;
            }
            // Any other method name is answered as not implemented.
            default: result.notImplemented();
        }
    }
}
