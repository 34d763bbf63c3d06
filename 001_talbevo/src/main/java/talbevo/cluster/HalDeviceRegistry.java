/*
 * Routes device and method calls, given as a device name, a method name and JSON arguments, to
 * vehicle HAL device objects. When a HalDl5DeviceRegistry is supplied, invokeOnDevice hands every
 * call to it. Otherwise it gets a lazily cached device from a static getInstance(Context) and
 * passes it to invokeOnDeviceMethod, which matches the method name and calls the right overload by
 * reflection. Some AC calls instead resolve integer feature ids from static fields and go through
 * generic get/set methods. primeInitialSnapshots writes the temperature unit and half-degree flag
 * into acListener, and later temperature reads and writes use them; registerAllListeners keeps a
 * set of registered devices so that repeated calls only retry failures.
 */
package talbevo.cluster;

import android.content.Context;

import com.aldalin.talbevo.hal.HalDl5DeviceRegistry;
import com.aldalin.talbevo.hal.HalLightListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vehicle HAL device-invoke dispatcher.
 *
 * <p>When a {@link HalDl5DeviceRegistry} is supplied, calls are forwarded to
 * it. Otherwise the target device is resolved by name via a fixed
 * {@code switch} and the requested method is invoked on it by reflection.
 * The class also registers the per-device listeners and can seed initial
 * snapshots of the current device values.
 */
public final class HalDeviceRegistry {

    private static final String LOG_TAG = "HalDeviceRegistry";

    public final Context context;
    public final HalEventDispatcher eventEmitter;

    /**
     * When non-null, invokeOnDevice hands every call to it and the reflection switch is skipped.
     * primeInitialSnapshots calls invokeOnDeviceMethod directly, so it reflects on devices even
     * when this is set.
     */
    public final HalDl5DeviceRegistry halRegistry;

    // Per-device singletons returned from getInstance(Context), created
    // lazily on first use.
    public Object acDevice;
    public Object speedDevice;
    public Object statisticDevice;
    public Object gearboxDevice;
    public Object tyreDevice;
    public Object pm25Device;
    public Object bodyworkDevice;
    /**
     * Unlike the other devices it has no getter; invokeOnDevice's "setting" arm fills and reuses
     * it inline.
     */
    public Object settingDevice;
    public Object lightDevice;
    /**
     * getTemprature reads lastTempUnit from it and setAcTemperature reads halfDegreeMode;
     * primeInitialSnapshots writes both. While it is null, readings are not normalized, setpoints
     * are not doubled and nothing is seeded.
     */
    public AcListener acListener;

    /**
     * primeInitialSnapshots seeds beam state into it only when it is non-null; otherwise the light
     * block does nothing.
     */
    public HalLightListener lightListener;

    /**
     * Created at most once by registerAllListeners; if construction throws, it stays null and the
     * next call tries again.
     */
    public TurnRateLogger turnRateLogger;

    /**
     * Holds the keys of devices whose registerOne returned without throwing. Keys are only added,
     * so its size never goes down.
     */
    public final HashSet registeredDevices = new HashSet();
    /**
     * Becomes true once all eight keys that registerAllListeners tries are in registeredDevices.
     * Because the set only grows, a later call cannot set it back to false.
     */
    public volatile boolean allListenersRegistered;

    public HalDeviceRegistry(AesStrings host, HalEventDispatcher eventEmitter, HalDl5DeviceRegistry halRegistry) {
        Context applicationContext = host.getApplicationContext();
        // Uses the host itself as the context when it has no application context.
        this.context = applicationContext != null ? applicationContext : host;
        this.eventEmitter = eventEmitter;
        this.halRegistry = halRegistry;
    }

    /**
     * Invokes the device's {@code set(int[], value)} with the given feature ids.
     *
     * @param instance  device instance
     * @param featureIds int[] feature ids
     * @param ial       value object to set
     * @return setter result (void → null)
     */
    public static Object setIntArrayValue(Object instance, int[] featureIds, Object ial)
            throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // The value class is loaded by a name from BodyworkRpc.decodeString(11), the same name
        // readIntField and the wind setters use, so the set overload resolves against the class
        // the values are built from. The ids and the value must match in shape; for example,
        // setAcWindDirection passes two ids with a two-element int array.
        Class<?> ialClass = Class.forName(BodyworkRpc.decodeString(11));
        return instance.getClass()
                .getMethod("set", new Class<?>[] {int[].class, ialClass})
                .invoke(instance, new Object[] {featureIds, ial});
    }

    /**
     * Builds AC wind direction signal names.
     *
     * @param outlet    0=MAIN_DRIVE_LEFT, 1=MAIN_DRIVE_RIGHT,
     *                  2=PASSENGER_LEFT, else=PASSENGER_RIGHT
     * @param leftRight true=LEFT_AND_RIGHT, false=UP_AND_DOWN
     * @param isSet     append _SET when true
     * @return candidate signal names; for the main-drive right left/right
     *         setter the misspelled "RIGHR" alias comes first
     */
    public static String[] acSignalNames(int outlet, boolean leftRight, boolean isSet) {
        // Outlets 0 and 1 map to MAIN_DRIVE. Every other value, including negatives and numbers
        // above 3, maps to PASSENGER.
        String zone = outlet == 0 || outlet == 1 ? "MAIN_DRIVE" : "PASSENGER";
        // Outlet 1 and every value other than 0 and 2 map to RIGHT. For example, outlet 7 gives
        // PASSENGER and RIGHT, the same as outlet 3.
        String side = outlet == 0 || outlet == 2 ? "LEFT" : "RIGHT";
        // Example: outlet 0, leftRight false, isSet false gives
        // "AC_MAIN_DRIVE_LEFT_TUYERE_UP_AND_DOWN_ADJUSTMENT_SIGNAL"; with isSet true, "_SET" is
        // added to the end.
        String name =
                "AC_"
                        + zone
                        + "_"
                        + side
                        + "_TUYERE_"
                        + (leftRight ? "LEFT_AND_RIGHT" : "UP_AND_DOWN")
                        + "_ADJUSTMENT_SIGNAL"
                        + (isSet ? "_SET" : "");

        // The alias is only added for outlet 1 with both leftRight and isSet true; the getter form
        // for that outlet gets just the regular name. findFeatureId returns the first name that
        // exists, so the alias wins when both fields are present.
        return isSet && "MAIN_DRIVE".equals(zone) && "RIGHT".equals(side) && leftRight
                ? new String[] {"AC_MAIN_DRIVE_RIGHR_TUYERE_LEFT_AND_RIGHT_ADJUSTMENT_SIGNAL_SET", name}
                : new String[] {name};
    }

    /**
     * Builds AC work-mode key signal names.
     *
     * @param zone     0=MAIN_DRIVE, otherwise PASSENGER
     * @param mode     1=BLOWS, 2=SIDE_TO_AVOID_BLOWING, 3=SWEEP, 5=TUYERE_CLOSING,
     *                 6=INTELLIGENT_CONTROL, otherwise FREE_WIND
     * @param isSet    append _SET when true
     * @return Signal name
     */
    public static String acWorkModeKey(int zone, int mode, boolean isSet) {
        String suffix = isSet ? "_SET" : "";
        // Mode 6 ignores the zone and gives one shared name.
        if (mode == 6) {
            return "AC_INTELLIGENT_CONTROL_MODE_KEY_SIGNAL" + suffix;
        }
        // Any zone other than 0, for example 1 or -1, selects the passenger prefix.
        String prefix = (zone == 0 ? "AC_MAIN_DRIVE_" : "AC_PASSENGER_");
        // Mode 4 and any unlisted mode, such as 0 or 7, fall through to FREE_WIND. Example: zone
        // 1, mode 3, isSet true gives "AC_PASSENGER_LEFT_AND_RIGHT_SWEEP_SIGNAL_SET".
        switch (mode) {
            case 1:
                return prefix + "BLOWS_MODE_SIGNAL_TO_PEOPLE" + suffix;
            case 2:
                return prefix + "SIDE_TO_AVOID_BLOWING_MODE_SIGNAL_TO_PEOPLE" + suffix;
            case 3:
                return prefix + "LEFT_AND_RIGHT_SWEEP_SIGNAL" + suffix;
            case 5:
                return prefix + "TUYERE_CLOSING_SIGNAL" + suffix;
            default:
                return prefix + "FREE_WIND_BUTTON_STATUS" + suffix;
        }
    }

    /**
     * Reads a feature value from the device as int.
     *
     * @param instance  device instance
     * @param signalId  feature id to read
     * @return 0 if value is null, else its intValue field
     */
    public static int readIntField(Object instance, int signalId)
            throws ClassNotFoundException, IllegalAccessException,
            NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        // Calls the device's generic get(int[], Class) with a one-element id array and int.class
        // as the requested type. The returned object is expected to be of the value class whose
        // public intValue field is read below.
        Object ial =
                instance.getClass()
                        .getMethod("get", new Class<?>[] {int[].class, Class.class})
                        .invoke(instance, new Object[]{new int[]{signalId}, int.class});
        // A null value reads as 0, so callers cannot tell a missing value from a real zero.
        if (ial == null) {
            return 0;
        }
        // Field.getInt throws IllegalArgumentException if the returned object is not of this
        // class.
        return Class.forName(BodyworkRpc.decodeString(11))
                .getField("intValue")
                .getInt(ial);
    }

    /**
     * Resolves an AC feature id from the static fields of the AC feature class.
     *
     * @param names  candidate names ordered by preference
     * @return value of the first field that exists
     */
    public static int findFeatureId(String[] names)
            throws ClassNotFoundException, IllegalAccessException,
            NoSuchFieldException {
        // Feature ids come from static fields of the class named by decodeString(0). The IAL
        // colour config getter uses a different class, so it does its own lookup.
        Class<?> acClass = Class.forName(BodyworkRpc.decodeString(0));
        for (String name : names) {
            try {
                // getInt(null) reads a static field. Only NoSuchFieldException moves on to the
                // next name; any other failure ends the loop and is thrown.
                return acClass.getField(name).getInt(null);
            } catch (NoSuchFieldException ignored) {
            }
        }
        // Reached when no name matches, and straight away for an empty array.
        throw new NoSuchFieldException(
                "no AC feature id for: " + Arrays.toString(names));
    }

    /**
     * Resolves the target device by domain name and reflects on it.
     *
     * @param device   domain name (ac / speed / statistic / ...)
     * @param method   HAL method name
     * @param args     JSON-encoded arguments
     * @return raw result, primitives boxed by {@link Method#invoke}
     */
    public Object invokeOnDevice(String device, String method, JSONObject args)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchFieldException, NoSuchMethodException, InvocationTargetException,
            JSONException {
        if (halRegistry != null) {
            // Delegation skips everything below, including the unknown-device check.
            return halRegistry.call(device, method, args);
        }
        // A switch on a null String throws NullPointerException before any case is tried.
        switch (device) {
            case "ac":
                return invokeOnDeviceMethod(args, method, getAcDevice());
            case "speed":
                // "speed" resolves through getSpeedDevice, which caches its instance in
                // speedDevice.
                return invokeOnDeviceMethod(args, method, getSpeedDevice());
            case "statistic":
                return invokeOnDeviceMethod(args, method, getStatisticDevice());
            case "gearbox":
                return invokeOnDeviceMethod(args, method, getGearboxDevice());
            case "tyre":
                return invokeOnDeviceMethod(args, method, getTyreDevice());
            // Both spellings resolve to the same cached device.
            case "pm25":
            case "pm2p5":
                return invokeOnDeviceMethod(args, method, getPm25Device());
            case "light":
                return invokeOnDeviceMethod(args, method, getLightDevice());
            case "bodywork":
                // Bodywork calls go to BodyworkRpc.handleRpc with the context. The bodyworkDevice
                // field is not used here.
                return BodyworkRpc.handleRpc(context, method, args);
            case "setting":
                // Uses the same lazy getInstance(Context) pattern as the device getters, but with
                // the class named by decodeString(3).
                if (settingDevice == null) {
                    Class<?> cls = Class.forName(BodyworkRpc.decodeString(3));
                    settingDevice = cls.getMethod("getInstance", Context.class).invoke(null, AesStrings.create(context));
                }
                return invokeOnDeviceMethod(args, method, settingDevice);
            default:
                // Unchecked, so it is not in the throws list even though callers receive it.
                throw new IllegalArgumentException("unknown device: " + device);
        }
    }

    /**
     * Reflects on an instance using JSON args to pick overload + cast args.
     *
     * <p>Pattern: {@code clazz.getMethod(name, paramTypes).invoke(instance, boxedArgs)}.
     * For overloaded names the per-method arm must list its parameter
     * types explicitly so the right overload resolves at runtime.
     *
     * @param args        JSON-encoded arguments
     * @param methodName  HAL method name
     * @param instance    target device (already resolved by name)
     * @return raw value (primitives boxed by {@link Method#invoke})
     */
    public Object invokeOnDeviceMethod(JSONObject args, String methodName, Object instance)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchFieldException, NoSuchMethodException, InvocationTargetException,
            JSONException {
        // Fails fast here so that a missing device does not show up later as a
        // NullPointerException inside reflection.
        if (instance == null) {
            throw new IllegalStateException("device null");
        }
        // The arms below are tried in order, and the first name that matches is the only one run.
        // No-argument getters never touch args, so null args is fine for them. Any arm that reads
        // a key throws NullPointerException on null args, and JSONException when the key is
        // missing or is not an int.
        Class<?> clazz = instance.getClass();
        int argCount = args != null ? args.length() : 0;

        // ── getters ────────────────────────────────────────────────
        if ("getTemperatureUnit".equals(methodName)) {
            // No-argument call, so any args are ignored.
            return clazz.getMethod(methodName).invoke(instance);
        }
        if ("getTemprature".equals(methodName)) {
            // Needs an "area" key; primeInitialSnapshots passes 1.
            Object rawResult =
                    clazz.getMethod(methodName, int.class)
                            .invoke(instance, args.getInt("area"));
            // The raw reading is normalized with acListener.lastTempUnit. That unit is seeded by
            // primeInitialSnapshots, so readings taken before seeding use the unit acListener already
            // held.
            if (rawResult instanceof Number && acListener != null) {
                // Results that are not a Number are returned unchanged.
                rawResult = acListener.normalizeAcTemp(((Number) rawResult).intValue(), acListener.lastTempUnit);
            }
            return rawResult;
        }
        if ("getAcWindLevel".equals(methodName)
                || "getSteeringWheelHeatingState".equals(methodName)) {
            // Both names take no arguments and share this lookup.
            return clazz.getMethod(methodName).invoke(instance);
        }
        if ("getAcWindMode".equals(methodName)
                || "getAcCycleMode".equals(methodName)
                || "getAcCompressorMode".equals(methodName)
                || "getAcTemperatureControlMode".equals(methodName)
                || "getAcStartState".equals(methodName)) {
            // Each of these five names has a no-argument overload, so one arm covers them all.
            return clazz.getMethod(methodName).invoke(instance);
        }
        if ("getAcHasElectricTuyere".equals(methodName)) {
            // No named device method is called here. The feature id from decodeString(14) is read
            // through the generic getter, and the result comes back as a boxed int, 0 when the HAL
            // returns null.
            return readIntField(instance, findFeatureId(new String[] {BodyworkRpc.decodeString(14)}));
        }
        if ("getAcDefrostState".equals(methodName)) {
            // Needs an "area" key.
            return clazz.getMethod(methodName, int.class)
                    .invoke(instance, args.getInt("area"));
        }
        if ("getSeatHeatingState".equals(methodName) || "getSeatVentilatingState".equals(methodName)) {
            // Needs a "seatId" key and shares the one-int signature.
            return clazz.getMethod(methodName, int.class)
                    .invoke(instance, args.getInt("seatId"));
        }
        if ("getCurrentSpeed".equals(methodName)
                || "getElecPercentageValue".equals(methodName)
                || "getFuelPercentageValue".equals(methodName)) {
            // These three no-argument getters are used by primeInitialSnapshots for the speed,
            // electric and fuel snapshots.
            return clazz.getMethod(methodName).invoke(instance);
        }
        if ("getGearboxAutoModeType".equals(methodName)) {
            // No-argument getter used by the gearbox snapshot.
            return clazz.getMethod(methodName).invoke(instance);
        }
        if ("getTyrePressureValue".equals(methodName)) {
            // Called once for each area 1 to 4 by primeInitialSnapshots.
            return clazz.getMethod(methodName, int.class)
                    .invoke(instance, args.getInt("area"));
        }
        if ("getPM2p5Level".equals(methodName)
                || "getPM2p5Value".equals(methodName)) {
            // On success both return an int array of inside and outside readings, as
            // primeInitialSnapshots expects.
            return clazz.getMethod(methodName).invoke(instance);
        }

        // ── setters ────────────────────────────────────────────────
        if ("setAcTemperature".equals(methodName)) {
            int temp = args.getInt("value");
            // halfDegreeMode is set by primeInitialSnapshots from the accuracy reading. Until that
            // runs, the flag holds whatever acListener already had. For example, in half-degree mode
            // a value of 22 is sent to the HAL as 44.
            if (acListener != null && acListener.halfDegreeMode) {
                DaemonLog.debug(
                        "HalAcListener",
                        "denormalizeAcTemp: doubling "
                                + temp
                                + " for half-degree HAL encoding");
                // The doubling changes only the value sent to the HAL; the caller's JSON is not
                // changed.
                temp *= 2;
            }
            // The positional order is type, temperature, tempSource, unit. The JSON keys map to
            // these positions by name, so their order in the object does not matter.
            return clazz.getMethod(
                            methodName,
                            new Class<?>[] {int.class, int.class, int.class, int.class})
                    .invoke(
                            instance,
                            args.getInt("type"),
                            temp,
                            args.getInt("tempSource"),
                            args.getInt("unit"));
        }
        if ("setAcWindLevel".equals(methodName)) {
            // setSource comes before level, the same leading argument as the mode setters below.
            return clazz.getMethod(
                            methodName, new Class<?>[] {int.class, int.class})
                    .invoke(instance, args.getInt("setSource"), args.getInt("level"));
        }
        if ("setAcWindMode".equals(methodName)
                || "setAcCycleMode".equals(methodName)
                || "setAcCompressorMode".equals(methodName)
                || "setAcTemperatureControlMode".equals(methodName)) {
            // All four share the (setSource, mode) signature, so one lookup covers them.
            return clazz.getMethod(
                            methodName, new Class<?>[] {int.class, int.class})
                    .invoke(instance, args.getInt("setSource"), args.getInt("mode"));
        }
        if ("setAcDefrostState".equals(methodName)) {
            // Arguments in order: setSource, area, state.
            return clazz.getMethod(
                            methodName,
                            new Class<?>[] {int.class, int.class, int.class})
                    .invoke(
                            instance,
                            args.getInt("setSource"),
                            args.getInt("area"),
                            args.getInt("state"));
        }
        if ("setSeatHeatingState".equals(methodName) || "setSeatVentilatingState".equals(methodName)) {
            // Seat setters take seatId and state, with no setSource, unlike the AC setters.
            return clazz.getMethod(
                            methodName, new Class<?>[] {int.class, int.class})
                    .invoke(
                            instance,
                            args.getInt("seatId"),
                            args.getInt("state"));
        }
        if ("setSteeringWheelHeatingState".equals(methodName)) {
            // Takes only the state int.
            return clazz.getMethod(methodName, int.class)
                    .invoke(instance, args.getInt("state"));
        }
        // ── AC wind / direction setters ─────────────────────────────
        if ("setAcWindDirection".equals(methodName)) {
            int outlet = args.getInt("outlet");
            // idX uses the LEFT_AND_RIGHT setter names, which for outlet 1 try the alias first;
            // idY uses the UP_AND_DOWN names.
            int idX = findFeatureId(acSignalNames(outlet, true, true));
            int idY = findFeatureId(acSignalNames(outlet, false, true));
            // The value array is {x, y} in the same order as the id array {idX, idY}, so each axis
            // lines up with its feature id.
            Object ial =
                    Class.forName(BodyworkRpc.decodeString(11))
                            .getConstructor(new Class<?>[] {int[].class})
                            .newInstance(new Object[] {new int[] {args.getInt("x"), args.getInt("y")}});
            return setIntArrayValue(instance, new int[] {idX, idY}, ial);
        }
        if ("getAcWindDirection".equals(methodName)) {
            int outlet = args.getInt("outlet");
            // Uses the getter names without _SET, so outlet 1 gets no alias here.
            int idX = findFeatureId(acSignalNames(outlet, true, false));
            int idY = findFeatureId(acSignalNames(outlet, false, false));
            JSONObject res = new JSONObject();
            // Each axis is read separately, and a null HAL value gives 0. Unlike most arms, the
            // result is a JSONObject with x and y keys, not a boxed primitive.
            res.put("x", readIntField(instance, idX));
            res.put("y", readIntField(instance, idY));
            return res;
        }
        if ("setAcWindWorkMode".equals(methodName)) {
            int zone = args.getInt("zone");
            int mode = args.getInt("mode");
            // "value" is optional and defaults to 1, for example {zone:0, mode:2} writes 1 to
            // "AC_MAIN_DRIVE_SIDE_TO_AVOID_BLOWING_MODE_SIGNAL_TO_PEOPLE_SET".
            int value = args.optInt("value", 1);
            int fid = findFeatureId(new String[] {acWorkModeKey(zone, mode, true)});
            // A single-int value constructor, unlike the int array used for wind direction.
            Object ial =
                    Class.forName(BodyworkRpc.decodeString(11))
                            .getConstructor(new Class<?>[] {int.class})
                            .newInstance(new Object[] {value});
            return setIntArrayValue(instance, new int[] {fid}, ial);
        }
        if ("getAcWindWorkMode".equals(methodName)) {
            int zone = args.getInt("zone");
            // 5 is returned when none of the probed modes reads exactly 1.
            int resultMode = 5;
            // Only modes 1 to 4 are probed, in order, and the first one reading 1 wins. Mode 4
            // probes the FREE_WIND name; modes 5 and 6 are never read, so a result of 5 only means
            // that none of the four is on.
            for (int mode : new int[] {1, 2, 3, 4}) {
                try {
                    int fid = findFeatureId(new String[] {acWorkModeKey(zone, mode, false)});
                    if (readIntField(instance, fid) == 1) {
                        resultMode = mode;
                        break;
                    }
                } catch (Exception ignored) {
                }
            }
            return resultMode;
        }
        // ── lighting ────────────────────────────────────────────────
        if ("getLightStatus".equals(methodName)) {
            // primeInitialSnapshots queries types 2 and 3 and treats them as the low and high
            // beam.
            return clazz.getMethod(methodName, int.class)
                    .invoke(instance, args.getInt("type"));
        }
        // ── IAL ─────────────────────────────────────────────────────
        if ("getIALArea".equals(methodName)) {
            // No-argument getter.
            return clazz.getMethod(methodName).invoke(instance);
        }
        if ("getIALColor".equals(methodName)
                || "getIALBrightness".equals(methodName)) {
            // Both take an "area" int.
            return clazz.getMethod(methodName, int.class)
                    .invoke(instance, args.getInt("area"));
        }
        if ("getIALColorConfig".equals(methodName)) {
            // Read the current value behind the SET_IAL_COLOR_CONFIG feature id.
            String[] candidates = {"SET_IAL_COLOR_CONFIG"};
            // The feature id comes from the class named by decodeString(12), not the AC feature
            // class that findFeatureId searches, which is why it is looked up inline.
            Class<?> settingClass = Class.forName(BodyworkRpc.decodeString(12));
            int fid;
            try {
                fid = settingClass.getField(candidates[0]).getInt(null);
            } catch (NoSuchFieldException ignored) {
                // The lookup error is rethrown with the candidate name in its message, in the same
                // form as findFeatureId's.
                throw new NoSuchFieldException(
                        "no Setting feature id for: " + Arrays.toString(candidates));
            }
            // A null value reads as 0.
            return readIntField(instance, fid);
        }
        if ("setIALColor".equals(methodName)) {
            // Takes a 3rd "reserved" int (defaults to 0).
            return clazz.getMethod(
                            methodName,
                            new Class<?>[] {int.class, int.class, int.class})
                    .invoke(
                            instance,
                            args.getInt("area"),
                            args.getInt("color"),
                            args.optInt("reserved", 0));
        }
        if ("setIALBrightness".equals(methodName)) {
            // Like setIALColor, the third int is optional and defaults to 0.
            return clazz.getMethod(
                            methodName,
                            new Class<?>[] {int.class, int.class, int.class})
                    .invoke(
                            instance,
                            args.getInt("area"),
                            args.getInt("brightness"),
                            args.optInt("reserved", 0));
        }

        // Reached for any name not matched above, including device methods that exist but have no
        // arm here.
        DaemonLog.warn(LOG_TAG, "invokeOnDevice: unsupported method " + methodName);
        throw new NoSuchMethodException(methodName);
    }

    public Object getAcDevice() throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // On first use, resolves the class named by decodeString(2) and calls its static
        // getInstance with a context wrapped by AesStrings.create. A null result is not cached, so
        // the next call tries again. If resolution throws, the field stays null.
        return acDevice != null
                ? acDevice
                : (acDevice =
                        Class.forName(BodyworkRpc.decodeString(2))
                                .getMethod("getInstance", Context.class)
                                .invoke(null, AesStrings.create(context)));
    }

    public Object getGearboxDevice() throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Same lazy pattern, but with a literal class name rather than a decoded one.
        return gearboxDevice != null
                ? gearboxDevice
                : (gearboxDevice =
                        Class.forName("android.hardware.bydauto.gearbox.BYDAutoGearboxDevice")
                                .getMethod("getInstance", Context.class)
                                .invoke(null, AesStrings.create(context)));
    }

    public Object getLightDevice() throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Used for the getLightStatus calls that seed beam state.
        return lightDevice != null
                ? lightDevice
                : (lightDevice =
                        Class.forName(BodyworkRpc.decodeString(9))
                                .getMethod("getInstance", Context.class)
                                .invoke(null, AesStrings.create(context)));
    }

    public Object getPm25Device() throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Serves both the "pm25" and "pm2p5" names.
        return pm25Device != null
                ? pm25Device
                : (pm25Device =
                        Class.forName(BodyworkRpc.decodeString(7))
                                .getMethod("getInstance", Context.class)
                                .invoke(null, AesStrings.create(context)));
    }

    public Object getSpeedDevice() throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Used by the "speed" case and the speed snapshot.
        return speedDevice != null
                ? speedDevice
                : (speedDevice =
                        Class.forName(BodyworkRpc.decodeString(4))
                                .getMethod("getInstance", Context.class)
                                .invoke(null, AesStrings.create(context)));
    }

    public Object getStatisticDevice() throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Shared by the electric and fuel percentage snapshots.
        return statisticDevice != null
                ? statisticDevice
                : (statisticDevice =
                        Class.forName(BodyworkRpc.decodeString(5))
                                .getMethod("getInstance", Context.class)
                                .invoke(null, AesStrings.create(context)));
    }

    public Object getTyreDevice() throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // The tyre snapshot calls it once per area, but only the first call builds the instance.
        return tyreDevice != null
                ? tyreDevice
                : (tyreDevice =
                        Class.forName(BodyworkRpc.decodeString(6))
                                .getMethod("getInstance", Context.class)
                                .invoke(null, AesStrings.create(context)));
    }

    /**
     * Reads the current value of each device once and dispatches it as an
     * initial snapshot. Best effort only: failures log and continue.
     */
    public void primeInitialSnapshots() {
        // The temperature unit must be read before the temperature itself, because getTemprature
        // normalizes with acListener.lastTempUnit.
        try {
            // Calls invokeOnDeviceMethod directly, so snapshots go through reflection even when
            // halRegistry is set.
            Object ac = getAcDevice();
            Object tempUnit = invokeOnDeviceMethod(
                    new JSONObject(), "getTemperatureUnit", ac);
            // The unit is stored only when the result is a Number and a listener exists; otherwise
            // lastTempUnit keeps its earlier value.
            if (tempUnit instanceof Number && acListener != null) {
                acListener.lastTempUnit = ((Number) tempUnit).intValue();
                DaemonLog.info("HalAcListener", "seedTempUnit: " + acListener.lastTempUnit);
            }
        } catch (Throwable t) {
            DaemonLog.warnWithError(LOG_TAG, "primeInitialSnapshots getTemperatureUnit", t);
        }
        try {
            int accuracyFeatureId = findFeatureId(
                    new String[] {BodyworkRpc.decodeString(1)});
            Object ac = getAcDevice();
            int accuracy = readIntField(ac, accuracyFeatureId);
            // Only an accuracy of 2 turns half-degree mode on. Any other reading, including the 0
            // from a null value, turns it off. If the lookup or read throws, the earlier flag
            // stays.
            boolean halfDegree = (accuracy == 2);
            if (acListener != null) {
                acListener.halfDegreeMode = halfDegree;
                DaemonLog.info("HalAcListener", "setHalfDegreeEncoding: " + halfDegree);
            }
            DaemonLog.info(LOG_TAG, "AC temperature adjust accuracy=" + accuracy + " (halfDegree=" + halfDegree + ")");
        } catch (Throwable t) {
            DaemonLog.warnWithError(LOG_TAG, "primeInitialSnapshots AC accuracy", t);
        }
        // Runs after the unit and accuracy blocks, so the temperature read is normalized with the
        // unit just seeded. Temperature and wind level share one try, so if the temperature read
        // fails, no wind event is sent.
        try {
            JSONObject query = new JSONObject();
            // Area 1 is read as the driver's temperature.
            query.put("area", 1);
            Object driverTemp = invokeOnDeviceMethod(query, "getTemprature", getAcDevice());
            JSONObject e = new JSONObject();
            e.put("area", 1);
            if (driverTemp instanceof Number) {
                e.put("value", ((Number) driverTemp).intValue());
            } else {
                e.put("value", driverTemp);
            }
            eventEmitter.dispatch("ac.onTemperatureChanged", e, true);
            Object windLevel = invokeOnDeviceMethod(
                    new JSONObject(), "getAcWindLevel", getAcDevice());
            JSONObject windEvent = new JSONObject();
            if (windLevel instanceof Number) {
                windEvent.put("level", ((Number) windLevel).intValue());
            } else {
                windEvent.put("level", windLevel);
            }
            eventEmitter.dispatch("ac.onAcWindLevelChanged", windEvent, true);
        } catch (Throwable t) {
            DaemonLog.warnWithError(LOG_TAG, "primeInitialSnapshots AC", t);
        }
        // speed
        try {
            Object v = invokeOnDeviceMethod(
                    new JSONObject(), "getCurrentSpeed", getSpeedDevice());
            JSONObject e = new JSONObject();
            if (v instanceof Number) {
                // Speed is sent as a double, while fuel percentage and tyre pressure are sent as
                // ints.
                e.put("value", ((Number) v).doubleValue());
            } else {
                e.put("value", v);
            }
            eventEmitter.dispatch("speed.onSpeedChanged", e, true);
        } catch (Throwable t) {
            DaemonLog.warnWithError(LOG_TAG, "primeInitialSnapshots speed", t);
        }
        // statistic
        try {
            Object v = invokeOnDeviceMethod(
                    new JSONObject(), "getElecPercentageValue", getStatisticDevice());
            JSONObject e = new JSONObject();
            if (v instanceof Number) {
                // The electric percentage is sent as a double, unlike the fuel percentage below.
                e.put("value", ((Number) v).doubleValue());
            } else {
                e.put("value", v);
            }
            eventEmitter.dispatch("statistic.onElecPercentageChanged", e, true);
        } catch (Throwable t) {
            DaemonLog.warnWithError(LOG_TAG, "primeInitialSnapshots statistic elec", t);
        }
        try {
            Object v = invokeOnDeviceMethod(
                    new JSONObject(), "getFuelPercentageValue", getStatisticDevice());
            JSONObject e = new JSONObject();
            if (v instanceof Number) {
                e.put("value", ((Number) v).intValue());
            } else {
                e.put("value", v);
            }
            eventEmitter.dispatch("statistic.onFuelPercentageChanged", e, true);
        } catch (Throwable t) {
            DaemonLog.warnWithError(LOG_TAG, "primeInitialSnapshots statistic fuel", t);
        }
        // gearbox
        try {
            Object v = invokeOnDeviceMethod(
                    new JSONObject(), "getGearboxAutoModeType", getGearboxDevice());
            JSONObject e = new JSONObject();
            if (v instanceof Number) {
                e.put("level", ((Number) v).intValue());
            } else {
                e.put("level", v);
            }
            eventEmitter.dispatch("gearbox.onGearboxAutoModeTypeChanged", e, true);
        } catch (Throwable t) {
            DaemonLog.warnWithError(LOG_TAG, "primeInitialSnapshots gearbox", t);
        }
        // tyre — one call per area 1..4.
        try {
            // One try wraps the whole loop. If area 3 fails, areas 1 and 2 have already been sent
            // and area 4 is skipped.
            int[] areas = {1, 2, 3, 4};
            for (int area : areas) {
                JSONObject query = new JSONObject();
                query.put("area", area);
                Object v = invokeOnDeviceMethod(query, "getTyrePressureValue", getTyreDevice());
                JSONObject e = new JSONObject();
                e.put("area", area);
                if (v instanceof Number) {
                    e.put("value", ((Number) v).intValue());
                } else {
                    e.put("value", v);
                }
                eventEmitter.dispatch("tyre.onTyrePressureValueChanged", e, true);
            }
        } catch (Throwable t) {
            DaemonLog.warnWithError(LOG_TAG, "primeInitialSnapshots tyre", t);
        }
        // pm25 — level and value come back as int[] {inside, outside}.
        try {
            Object raw = invokeOnDeviceMethod(
                    new JSONObject(), "getPM2p5Level", getPm25Device());
            // Results that are not an int array are logged and not sent. A short array fills the
            // missing side with 0; for example {3} gives insideLevel 3 and outsideLevel 0.
            if (raw instanceof int[]) {
                int[] arr = (int[]) raw;
                JSONObject e = new JSONObject();
                e.put("insideLevel",  arr.length > 0 ? arr[0] : 0);
                e.put("outsideLevel", arr.length > 1 ? arr[1] : 0);
                eventEmitter.dispatch("pm2p5.onPM2p5LevelChanged", e, true);
            } else {
                DaemonLog.warn(LOG_TAG, "primeInitialSnapshots pm2p5 level: unexpected type");
            }
        } catch (Throwable t) {
            DaemonLog.warnWithError(LOG_TAG, "primeInitialSnapshots pm2p5 level", t);
        }
        try {
            Object raw = invokeOnDeviceMethod(
                    new JSONObject(), "getPM2p5Value", getPm25Device());
            // Same handling as the level block above: a short array fills the missing side with 0.
            if (raw instanceof int[]) {
                int[] arr = (int[]) raw;
                JSONObject e = new JSONObject();
                e.put("insideValue",  arr.length > 0 ? arr[0] : 0);
                e.put("outsideValue", arr.length > 1 ? arr[1] : 0);
                eventEmitter.dispatch("pm2p5.onPM2p5ValueChanged", e, true);
            } else {
                DaemonLog.warn(LOG_TAG, "primeInitialSnapshots pm2p5 value: unexpected type");
            }
        } catch (Throwable t) {
            DaemonLog.warnWithError(LOG_TAG, "primeInitialSnapshots pm2p5 value", t);
        }
        // light — seed the light listener's beam state.
        try {
            if (lightListener != null) {
                JSONObject lowQuery = new JSONObject();
                lowQuery.put("type", 2);
                Object low = invokeOnDeviceMethod(lowQuery, "getLightStatus", getLightDevice());
                JSONObject highQuery = new JSONObject();
                highQuery.put("type", 3);
                Object high = invokeOnDeviceMethod(highQuery, "getLightStatus", getLightDevice());
                // A status that is not a Number seeds as 0.
                int lowBeam = low instanceof Number ? ((Number) low).intValue() : 0;
                int highBeam = high instanceof Number ? ((Number) high).intValue() : 0;
                lightListener.seedBeamState(lowBeam, highBeam);
            }
        } catch (Throwable t) {
            DaemonLog.warnWithError(LOG_TAG, "primeInitialSnapshots light", t);
        }
    }

    /**
     * Registers the eight device listeners (ac, speed, statistic, gearbox,
     * tyre, pm25, bodywork, light) and starts the turn-rate logger.
     *
     * <p>Devices already registered are skipped. Per-device exceptions are
     * caught and logged so a missing device does not abort the others.
     *
     * @return number of registered devices
     */
    public int registerAllListeners() {
        // This replaces BodyworkRpc.powerOnTask on every call, even when all devices are already
        // registered.
        BodyworkRpc.powerOnTask = new DaemonTask(this, 0);

        // Each key is paired with its own ListenerRegistration, numbered 0 to 7 in the same order.
        // A key that is already registered is skipped without calling registerOne.
        registerListener("ac", new ListenerRegistration(this, 0));

        registerListener("speed", new ListenerRegistration(this, 1));

        registerListener("statistic", new ListenerRegistration(this, 2));

        registerListener("gearbox", new ListenerRegistration(this, 3));

        registerListener("tyre", new ListenerRegistration(this, 4));

        registerListener("pm25", new ListenerRegistration(this, 5));

        registerListener("bodywork", new ListenerRegistration(this, 6));

        registerListener("light", new ListenerRegistration(this, 7));

        // Built only once; a construction that throws is logged and tried again on the next call.
        if (turnRateLogger == null) {
            try {
                turnRateLogger = new TurnRateLogger();
            } catch (Throwable t) {
                DaemonLog.warnWithError(LOG_TAG, "turn-rate logger start failed", t);
            }
        }

        // 8 is the number of keys tried above.
        allListenersRegistered = registeredDevices.size() >= 8;
        DaemonLog.info(LOG_TAG, "registerAllListeners completed (" + registeredDevices.size() + " devices registered)");
        // The count includes devices registered by earlier calls, not just this one.
        return registeredDevices.size();
    }

    /**
     * Wraps a single registration in try/catch so a missing device
     * doesn't abort the others. Skips silently if the device was already
     * registered.
     */
    public void registerListener(String deviceKey, ListenerRegistration listener) {
        // The key is added only after registerOne returns, so a failed device stays out of the set
        // and is tried again next time. Catching Throwable also stops Errors, so one device cannot
        // abort the rest.
        if (registeredDevices.contains(deviceKey)) return;
        try {
            listener.registerOne();
            registeredDevices.add(deviceKey);
        } catch (Throwable t) {
            DaemonLog.warnWithError(LOG_TAG, "register " + deviceKey + " listener failed", t);
        }
    }
}
