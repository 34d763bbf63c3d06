/*
 * Connects to the car adapter service, registers native listeners for sensor, general, body and
 * HVAC changes, and answers string-keyed device and method calls by routing them to the matching
 * adapter manager. Calls arrive through call, which first re-registers any listener that is still
 * null, then switches on the device name and, within each device, on the method name, reading
 * extra arguments from a JSONObject. The four listener fields are shared state: registration sets
 * them, a failed registration or a client disconnect clears them, and the retry path fills the
 * gaps at most once per debounce window. Snapshot priming reads current values and publishes them
 * through the event dispatcher, both when primeInitialSnapshots is called directly and, on the
 * main thread, through the power-on callback handed to the body listener.
 */
package com.aldalin.talbevo.hal;

import talbevo.cluster.DaemonLog;
import talbevo.cluster.HalEventDispatcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.aldalin.talbevo.hal.dl5.HalDl5BodyListener;
import com.aldalin.talbevo.hal.dl5.HalDl5Bodywork;
import com.aldalin.talbevo.hal.dl5.HalDl5GeneralListener;
import com.aldalin.talbevo.hal.dl5.HalDl5HvacListener;
import com.aldalin.talbevo.hal.dl5.HalDl5SensorListener;
import com.ts.lib.caradapter.body.CarBodyManager;
import com.ts.lib.caradapter.general.CarGeneralAdapterManager;
import com.ts.lib.caradapter.hvac.HvacAdapterManager;
import com.ts.lib.caradapter.sensor.CarSensorAdapterManager;
import com.ts.lib.caradapter.setting.SettingAdapterManager;

import lombok.SneakyThrows;

import org.json.JSONObject;

public final class HalDl5DeviceRegistry {

    private static final String TAG = "HalDl5DeviceRegistry";
    /**
     * Owns the adapter connection; every manager lookup below goes through it and may return null
     * while the service is not ready, which each caller checks before use.
     */
    private final HalCarAdapterClient client;
    /**
     * Sink for every event this class emits; the same instance is also handed to each listener
     * when it is registered.
     */
    private final HalEventDispatcher eventDispatcher;

    // Native listeners
    public HalDl5SensorListener sensorListener;
    public HalDl5GeneralListener generalListener;
    public HalDl5BodyListener   bodyListener;
    public HalDl5HvacListener   hvacListener;

    // Minimum interval between listener re-registration attempts.
    private static final long RETRY_DEBOUNCE_MS = 5000;
    /**
     * Wall-clock time of the last retry; starting at 0 means the first retry after construction is
     * never held back by the debounce.
     */
    public long lastRetryAttemptMs = 0;

    public HalDl5DeviceRegistry(Context context, HalEventDispatcher eventDispatcher) {
        this.client = new HalCarAdapterClient(context);
        this.eventDispatcher = eventDispatcher;
    }

    /**
     * Installs the disconnect callback before connecting, so a drop at any point clears all four
     * listener fields and lets a later call re-register them. Each register step catches its own
     * failures, so one missing manager does not stop the others.
     */
    public void connectAndRegister() {
        client.setOnDisconnectCallback(() -> {
            sensorListener  = null;
            generalListener = null;
            bodyListener    = null;
            hvacListener    = null;
        });
        client.connect();
        registerSensorListener();
        registerGeneralListener();
        registerBodyListener();
        registerHvacListener();
        DaemonLog.info(TAG, "connectAndRegister completed");
    }

    /**
     * Runs the six priming steps in a fixed order; each step catches its own errors, so a failure
     * in one, say the tyre read, still lets the PM2.5 and AC snapshots publish.
     */
    public void primeInitialSnapshots() {
        primeSpeedSnapshot();
        primeStatisticSnapshots();
        primeGearboxSnapshot();
        primeTyreSnapshots();
        primePm25Snapshots();
        primeAcSnapshots();
    }

    /**
     * Re-registers any native listener that is still missing. Called on entry
     * to {@link #call}; debounced to once per {@link #RETRY_DEBOUNCE_MS}.
     */
    private void retryListenerRegistration() {
        if (sensorListener != null && generalListener != null
                && bodyListener != null && hvacListener != null) return;
        long now = System.currentTimeMillis();
        // Example: an attempt at 10000 ms blocks a call at 12000 ms (gap 2000), but a call at
        // 15000 ms gets through, since a gap of exactly 5000 is not below the limit. The timestamp
        // is set before registering, so a slow or failing attempt still starts a new window.
        if (now - lastRetryAttemptMs < RETRY_DEBOUNCE_MS) return;
        lastRetryAttemptMs = now;
        // Only the null fields are retried, so listeners already subscribed are not registered a
        // second time.
        if (sensorListener == null)  registerSensorListener();
        if (generalListener == null) registerGeneralListener();
        if (bodyListener == null)    registerBodyListener();
        if (hvacListener == null)    registerHvacListener();
    }

    /**
     * Re-primes the live snapshots on the main thread. Handed to the body
     * listener as its power-on callback.
     */
    private void reprimeSnapshotsOnPowerOn() {
        // A new Handler on the main looper is made on each call, so the re-prime runs later on the
        // main thread instead of inside the callback, whatever thread delivered it.
        new Handler(Looper.getMainLooper()).post(
                HalDl5DeviceRegistry.this::reprimeOnPowerOn);
    }

    private void reprimeOnPowerOn() {
        DaemonLog.info(TAG, "power ON: re-priming snapshots");
        primeInitialSnapshots();
    }

    /**
     * The retry runs on every call, even one that later fails, and it is the only path in this
     * class that re-registers listeners after a disconnect. Unknown devices throw
     * IllegalArgumentException, unknown methods NoSuchMethodException, and a manager that is not
     * yet available IllegalStateException.
     */
    public Object call(String device, String method, JSONObject args) throws NoSuchMethodException {
        retryListenerRegistration();

        switch (device) {
            case "ac":         return callAc(method, args);
            case "gearbox":    return callGearbox(method);
            case "setting":    return callSetting(method, args);
            case "tyre":       return callTyre(method, args);
            // Both spellings reach the same handler.
            case "pm2p5":
            case "pm25":       return callPm25(method);
            case "statistic":  return callStatistic(method, args);
            case "speed":      return callSpeed(method, args);
            // Bodywork hands the client itself to HalDl5Bodywork, so no manager null check happens
            // here.
            case "bodywork":   return HalDl5Bodywork.invoke(client, method, args);
            default:
                throw new IllegalArgumentException("unknown dl5 device: " + device);
        }
    }

    @SneakyThrows
    private Object callSpeed(String method, JSONObject args) {
        CarSensorAdapterManager mgr = client.getSensorManager();
        if (mgr == null) throw new IllegalStateException("CarSensorAdapterManager not available");
        if (!"getCurrentSpeed".equals(method)) throw new NoSuchMethodException("dl5 speed: " + method);
        return mgr.getCurrentSpeed();
    }

    @SneakyThrows
    private Object callStatistic(String method, JSONObject args) {
        CarGeneralAdapterManager mgr = client.getGeneralManager();
        if (mgr == null) throw new IllegalStateException("CarGeneralAdapterManager not available");
        switch (method) {
            case "getElecPercentageValue": return mgr.getElecPercentageValue();
            case "getFuelPercentageValue": return mgr.getFuelPercentageValue();
            default: throw new NoSuchMethodException("dl5 statistic: " + method);
        }
    }

    @SneakyThrows
    private Object callAc(String method, JSONObject args) {
        HvacAdapterManager mgr = client.getHvacManager();
        if (mgr == null) throw new IllegalStateException("HvacAdapterManager not available");
        switch (method) {
            // A null args or a missing area both fall back to area 1 and the main reading; only
            // area 2 selects the deputy reading.
            case "getTemprature":
                if (args != null && args.optInt("area", 1) == 2)
                    return mgr.getTempratureDeputy();
                return mgr.getTempratureMain();
            // Here the zone comes from the type key, not area, and args must be non-null because
            // value is required; getInt throws JSONException when value is absent or not numeric.
            case "setAcTemperature": {
                int value = args.getInt("value");
                if (args.optInt("type", 1) == 2) return mgr.setAcTemperatureDeputy(value);
                return mgr.setAcTemperatureMain(value);
            }
            case "getTemperatureUnit": return mgr.getTemperatureUnit();
            case "getAcWindLevel":     return mgr.getAcWindLevel();
            // Both setSource and level are required and are passed through unchanged.
            case "setAcWindLevel": {
                int setSource = args.getInt("setSource");
                int level     = args.getInt("level");
                return mgr.setAcWindLevel(setSource, level);
            }
            // area is required here, unlike in getTemprature; 2 selects rear, and any other
            // number, not just 1, selects front.
            case "getAcDefrostState": {
                int area = args.getInt("area");
                return area == 2 ? mgr.getAcDefrostStateRear() : mgr.getAcDefrostStateFront();
            }
            case "setAcDefrostState": {
                int area  = args.getInt("area");
                int state = args.getInt("state");
                return area == 2 ? mgr.setAcDefrostStateRear(state) : mgr.setAcDefrostStateFront(state);
            }
            case "getSeatHeatingState": return callSeatHeatingGet(args);
            case "setSeatHeatingState": return callSeatHeatingSet(args);
            case "getSeatVentilatingState": return callSeatVentilatingGet(args);
            case "setSeatVentilatingState": return callSeatVentilatingSet(args);
            // Steering wheel heating is reached through the ac device but served by the setting
            // manager, so it needs its own null check.
            case "getSteeringWheelHeatingState": {
                SettingAdapterManager sm = client.getSettingManager();
                if (sm == null) throw new IllegalStateException("SettingAdapterManager not available");
                return sm.getSteeringWheelHeatingState();
            }
            case "setSteeringWheelHeatingState": {
                SettingAdapterManager sm = client.getSettingManager();
                if (sm == null) throw new IllegalStateException("SettingAdapterManager not available");
                return sm.setSteeringWheelHeatingState(args.getInt("state"));
            }
            default: throw new NoSuchMethodException("dl5 ac: " + method);
        }
    }

    /**
     * seatId 1 to 4 maps to driver, passenger, left rear and right rear; getInt is called a second
     * time only to build the error message.
     */
    @SneakyThrows
    private Object callSeatHeatingGet(JSONObject args) {
        SettingAdapterManager mgr = client.getSettingManager();
        if (mgr == null) throw new IllegalStateException("SettingAdapterManager not available");
        switch (args.getInt("seatId")) {
            case 1: return mgr.getSeatHeatingStateDriver();
            case 2: return mgr.getSeatHeatingStatePassenger();
            case 3: return mgr.getSeatHeatingStateLeftRear();
            case 4: return mgr.getSeatHeatingStateRightRear();
            default: throw new IllegalArgumentException(
                    "seatId must be 1..4, got " + args.getInt("seatId"));
        }
    }

    /**
     * Both keys are read before the switch, so a missing state fails with JSONException even when
     * seatId is out of range.
     */
    @SneakyThrows
    private Object callSeatHeatingSet(JSONObject args) {
        SettingAdapterManager mgr = client.getSettingManager();
        if (mgr == null) throw new IllegalStateException("SettingAdapterManager not available");
        int seatId = args.getInt("seatId");
        int state  = args.getInt("state");
        switch (seatId) {
            case 1: return mgr.setSeatHeatingStateDriver(state);
            case 2: return mgr.setSeatHeatingStatePassenger(state);
            case 3: return mgr.setSeatHeatingStateLeftRear(state);
            case 4: return mgr.setSeatHeatingStateRightRear(state);
            default: throw new IllegalArgumentException("seatId must be 1..4, got " + seatId);
        }
    }

    /**
     * Same seat mapping as heating; seat 1 calls the getter without a Driver suffix.
     */
    @SneakyThrows
    private Object callSeatVentilatingGet(JSONObject args) {
        SettingAdapterManager mgr = client.getSettingManager();
        if (mgr == null) throw new IllegalStateException("SettingAdapterManager not available");
        switch (args.getInt("seatId")) {
            case 1: return mgr.getSeatVentilatingState();
            case 2: return mgr.getSeatVentilatingStatePassenger();
            case 3: return mgr.getSeatVentilatingStateBackLeft();
            case 4: return mgr.getSeatVentilatingStateBackRight();
            default: throw new IllegalArgumentException(
                    "seatId must be 1..4, got " + args.getInt("seatId"));
        }
    }

    @SneakyThrows
    private Object callSeatVentilatingSet(JSONObject args) {
        SettingAdapterManager mgr = client.getSettingManager();
        if (mgr == null) throw new IllegalStateException("SettingAdapterManager not available");
        int seatId = args.getInt("seatId");
        int state  = args.getInt("state");
        switch (seatId) {
            case 1: return mgr.setSeatVentilatingStateDriver(state);
            case 2: return mgr.setSeatVentilatingStatePassenger(state);
            case 3: return mgr.setSeatVentilatingStateLeftRear(state);
            case 4: return mgr.setSeatVentilatingStateRightRear(state);
            default: throw new IllegalArgumentException("seatId must be 1..4, got " + seatId);
        }
    }

    /**
     * The method name getGearboxAutoModeType is served by the body manager's getShiftMode, the
     * same value primeGearboxSnapshot publishes.
     */
    @SneakyThrows
    private Object callGearbox(String method) {
        CarBodyManager mgr = client.getBodyManager();
        if (mgr == null) throw new IllegalStateException("CarBodyManager not available");
        if (!"getGearboxAutoModeType".equals(method)) throw new NoSuchMethodException("dl5 gearbox: " + method);
        return mgr.getShiftMode();
    }

    /**
     * The manager lookup still runs first, so with no manager the caller sees
     * IllegalStateException rather than NoSuchMethodException.
     */
    private Object callSetting(String method, JSONObject args) throws NoSuchMethodException {
        SettingAdapterManager mgr = client.getSettingManager();
        if (mgr == null) throw new IllegalStateException("SettingAdapterManager not available");
        // No DL5 setting methods are handled here.
        throw new NoSuchMethodException("dl5 setting: " + method);
    }

    @SneakyThrows
    private Object callTyre(String method, JSONObject args) {
        CarBodyManager mgr = client.getBodyManager();
        if (mgr == null) throw new IllegalStateException("CarBodyManager not available");
        if ("getTyrePressureValue".equals(method)) {
            // "area": 1=LF, 2=RF, 3=LB, 4=RB.
            int area = args != null ? args.optInt("area", -1) : -1;
            switch (area) {
                // Math.round on a float returns an int, so a reading of 2.6 is returned as 3 and
                // 2.4 as 2.
                case 1: return Math.round(mgr.getTyrePressureValueByTypeLf());
                case 2: return Math.round(mgr.getTyrePressureValueByTypeRf());
                case 3: return Math.round(mgr.getTyrePressureValueByTypeLb());
                case 4: return Math.round(mgr.getTyrePressureValueByTypeRb());
                default: throw new IllegalArgumentException(
                        "tyre area must be 1..4, got " + area);
            }
        }
        throw new NoSuchMethodException("dl5 tyre: " + method);
    }

    @SneakyThrows
    private Object callPm25(String method) {
        HvacAdapterManager mgr = client.getHvacManager();
        if (mgr == null) throw new IllegalStateException("HvacAdapterManager not available");
        // getPM2p5Level is checked first; any other name except getPM2p5Value throws.
        if ("getPM2p5Level".equals(method)) return mgr.getPM2p5Level();
        if (!"getPM2p5Value".equals(method)) throw new NoSuchMethodException("dl5 pm2p5: " + method);
        return mgr.getPM2p5Value();
    }

    // --- Initial snapshot priming ---

    private void primeSpeedSnapshot() {
        // A null manager skips this snapshot silently, while any Throwable is logged and swallowed
        // so the remaining priming steps still run.
        try {
            CarSensorAdapterManager mgr = client.getSensorManager();
            if (mgr == null) return;
            float v = mgr.getCurrentSpeed();
            JSONObject payload = new JSONObject();
            payload.put("value", v);
            eventDispatcher.publish("speed.onSpeedChanged", payload);
        } catch (Throwable t) {
            DaemonLog.warnWithError(TAG, "primeSpeedSnapshot", t);
        }
    }

    private void primeStatisticSnapshots() {
        try {
            CarGeneralAdapterManager mgr = client.getGeneralManager();
            if (mgr == null) return;
            JSONObject p1 = new JSONObject();
            // Both percentages share one try block, so if the electric read throws, the fuel event
            // is not published either.
            p1.put("value", mgr.getElecPercentageValue());
            eventDispatcher.publish("statistic.onElecPercentageChanged", p1);
            JSONObject p2 = new JSONObject();
            p2.put("value", mgr.getFuelPercentageValue());
            eventDispatcher.publish("statistic.onFuelPercentageChanged", p2);
        } catch (Throwable t) {
            DaemonLog.warnWithError(TAG, "primeStatisticSnapshots", t);
        }
    }

    private void primeGearboxSnapshot() {
        try {
            CarBodyManager mgr = client.getBodyManager();
            if (mgr == null) return;
            JSONObject p = new JSONObject();
            // Published under the key level, carrying the shift mode that callGearbox also
            // returns.
            p.put("level", mgr.getShiftMode());
            eventDispatcher.publish("gearbox.onGearboxAutoModeTypeChanged", p);
        } catch (Throwable t) {
            DaemonLog.warnWithError(TAG, "primeGearboxSnapshot", t);
        }
    }

    /**
     * Logs the pressure unit, then seeds each corner's tyre pressure
     * separately (1=LF, 2=RF, 3=LB, 4=RB). Corners reading zero or less
     * are skipped.
     */
    private void primeTyreSnapshots() {
        // All four corners are read inside one try, so an exception on, say, the right-front read
        // also skips both rear corners.
        try {
            CarBodyManager mgr = client.getBodyManager();
            if (mgr == null) return;
            // The unit is only logged, not used to convert values; its own try keeps a unit
            // failure from stopping the pressure seeding.
            logPressureUnit();
            primeSingleTyre(1, mgr.getTyrePressureValueByTypeLf());
            primeSingleTyre(2, mgr.getTyrePressureValueByTypeRf());
            primeSingleTyre(3, mgr.getTyrePressureValueByTypeLb());
            primeSingleTyre(4, mgr.getTyrePressureValueByTypeRb());
        } catch (Throwable t) {
            DaemonLog.warnWithError(TAG, "primeTyreSnapshots", t);
        }
    }

    private void logPressureUnit() {
        try {
            CarGeneralAdapterManager general = client.getGeneralManager();
            if (general == null) return;
            DaemonLog.info(TAG, "tyre u=" + general.getPressureUnit());
        } catch (Throwable t) {
            DaemonLog.warnWithError(TAG, "tyre u", t);
        }
    }

    private void primeSingleTyre(int area, float rawValue) {
        // Example: a raw 0.0 or negative reading is dropped, while 2.6 is sent as value 3.
        if (rawValue <= 0.0f) return;
        try {
            JSONObject p = new JSONObject();
            p.put("area", area);
            p.put("value", Math.round(rawValue));
            // Unlike the other snapshots, tyre events go through dispatch with a true flag rather
            // than publish.
            eventDispatcher.dispatch("tyre.onTyrePressureValueChanged", p, true);
        } catch (Throwable t) {
            DaemonLog.warnWithError(TAG, "primeSingleTyre area=" + area, t);
        }
    }

    private void primePm25Snapshots() {
        try {
            HvacAdapterManager mgr = client.getHvacManager();
            if (mgr == null) return;
            // A null array skips that event only; a short array pads missing entries with 0, so a
            // one-element level array gives outsideLevel 0.
            int[] levels = mgr.getPM2p5Level();
            if (levels != null) {
                JSONObject p = new JSONObject();
                p.put("insideLevel",  levels.length > 0 ? levels[0] : 0);
                p.put("outsideLevel", levels.length > 1 ? levels[1] : 0);
                eventDispatcher.publish("pm2p5.onPM2p5LevelChanged", p);
            }
            // Values are read even when levels was null, so the two events are independent unless
            // one of the reads throws.
            int[] values = mgr.getPM2p5Value();
            if (values != null) {
                JSONObject p = new JSONObject();
                p.put("insideValue",  values.length > 0 ? values[0] : 0);
                p.put("outsideValue", values.length > 1 ? values[1] : 0);
                eventDispatcher.publish("pm2p5.onPM2p5ValueChanged", p);
            }
        } catch (Throwable t) {
            DaemonLog.warnWithError(TAG, "primePm25Snapshots", t);
        }
    }

    private void primeAcSnapshots() {
        try {
            HvacAdapterManager mgr = client.getHvacManager();
            if (mgr == null) return;
            JSONObject p1 = new JSONObject();
            // Only the main zone, area 1, is primed; the deputy temperature is not.
            p1.put("area", 1);
            p1.put("value", mgr.getTempratureMain());
            eventDispatcher.publish("ac.onTemperatureChanged", p1);
            JSONObject p2 = new JSONObject();
            p2.put("level", mgr.getAcWindLevel());
            eventDispatcher.publish("ac.onAcWindLevelChanged", p2);
        } catch (Throwable t) {
            DaemonLog.warnWithError(TAG, "primeAcSnapshots", t);
        }
    }

    // --- Listener registration ---

    private void registerSensorListener() {
        // The field is assigned before subscribing; if the subscribe call throws, the catch resets
        // it so the retry path sees it as missing.
        try {
            CarSensorAdapterManager mgr = client.getSensorManager();
            // A null manager returns without touching the field, leaving whatever value it already
            // held.
            if (mgr == null) {
                DaemonLog.warn(TAG, "registerSensorListener: sensorMgr not available yet");
                return;
            }
            sensorListener = new HalDl5SensorListener(eventDispatcher);
            mgr.registerSensorCallback(sensorListener);
        } catch (Exception e) {
            DaemonLog.warnWithError(TAG, "registerSensorListener failed", e);
            // Left null so retryListenerRegistration registers it again.
            sensorListener = null;
        }
    }

    private void registerGeneralListener() {
        try {
            CarGeneralAdapterManager mgr = client.getGeneralManager();
            if (mgr == null) {
                DaemonLog.warn(TAG, "registerGeneralListener: generalMgr not available yet");
                return;
            }
            generalListener = new HalDl5GeneralListener(eventDispatcher);
            mgr.subscribeCarGeneralCallback(generalListener);
        } catch (Exception e) {
            DaemonLog.warnWithError(TAG, "registerGeneralListener failed", e);
            // Left null so retryListenerRegistration registers it again.
            generalListener = null;
        }
    }

    private void registerBodyListener() {
        try {
            CarBodyManager mgr = client.getBodyManager();
            if (mgr == null) {
                DaemonLog.warn(TAG, "registerBodyListener: bodyMgr not available yet");
                return;
            }
            // Seed the listener with the current power level.
            Integer initialPowerLevel = null;
            // The power level read has its own try, so a failed read still registers the listener,
            // only with a null initial level.
            try {
                initialPowerLevel = mgr.getPowerLevel();
            } catch (Exception e) {
                DaemonLog.warnWithError(TAG, "power level seed failed", e);
            }
            // The method reference passes reprimeSnapshotsOnPowerOn as the power-on callback,
            // tying body power events back to snapshot priming.
            bodyListener = new HalDl5BodyListener(
                    eventDispatcher,
                    this::reprimeSnapshotsOnPowerOn,
                    initialPowerLevel);
            mgr.subscribeCarBodyCallback(bodyListener);
        } catch (Exception e) {
            DaemonLog.warnWithError(TAG, "registerBodyListener failed", e);
            // Left null so retryListenerRegistration registers it again.
            bodyListener = null;
        }
    }

    private void registerHvacListener() {
        try {
            HvacAdapterManager mgr = client.getHvacManager();
            if (mgr == null) {
                DaemonLog.warn(TAG, "registerHvacListener: hvacMgr not available yet");
                return;
            }
            hvacListener = new HalDl5HvacListener(eventDispatcher);
            mgr.setOnHvacChangedListener(hvacListener);
        } catch (Exception e) {
            DaemonLog.warnWithError(TAG, "registerHvacListener failed", e);
            // Left null so retryListenerRegistration registers it again.
            hvacListener = null;
        }
    }
}
