/*
 * Serves a Flutter event stream of vehicle telemetry maps. onListen stores the sink, clears
 * earlier listeners, posts one full snapshot and then subscribes to change events; onCancel
 * removes them again. Snapshots come either from reflective reads of hardware device classes
 * loaded by name, which first require a connected HAL client socket, or, in stub mode, from the
 * in-process car adapter managers held by a CarAdapterSession. Every outgoing map goes through
 * emitSnapshot, which posts it to the main looper and drops it while no sink is set. Most read
 * failures become "_error" keys in the map instead of exceptions, so one missing device does not
 * hide the other readings.
 */
package app.obrilix;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.talbevo.bridge.TypedDelegate;
import app.bridge.ActionRunnable;
import session.CarAdapterSession;
import app.common.Strings;
import talbevo.tasks.PendingCallback;
import car.telemetry.CarAdapterHolder;
import car.telemetry.Dl5BodyTelemetryListener;
import car.telemetry.Dl5GeneralTelemetryListener;
import car.telemetry.Dl5SensorTelemetryListener;
import car.telemetry.HvacCallback;
import app.vision.AvmCameraDiscovery;
import app.vision.GrantingContextWrapper;
import app.vision.HalApiClient;
import app.vision.Logger;
import com.ts.lib.caradapter.body.CarBodyManager;
import com.ts.lib.caradapter.general.CarGeneralAdapterManager;
import com.ts.lib.caradapter.hvac.HvacAdapterManager;
import com.ts.lib.caradapter.sensor.CarSensorAdapterManager;
import io.flutter.plugin.common.EventChannel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Streams vehicle telemetry snapshots and change events, from the HAL client or the DL5 car adapter. */
public final class VehicleTelemetry implements EventChannel.StreamHandler {
  /**
   * Shared static list typed as SystemHelper; Arrays.asList() with no arguments gives a list of
   * size zero that cannot grow.
   */
  public static final List<SystemHelper> unusedHelpers = Arrays.asList();

  /**
   * Application context taken from the constructor argument; used for the reflective getInstance
   * calls and for building the CarAdapterSession.
   */
  public final Context appContext;
  /**
   * Only consulted by onListen, which skips the initial snapshot when this activity is finishing
   * or destroyed.
   */
  public final Activity activity;
  /**
   * Set by onListen and cleared by onCancel; emitSnapshot drops every map while this is null.
   */
  public EventChannel.EventSink eventSink;
  /**
   * Bound to the main looper so sink deliveries happen on the main thread; unregisterListeners
   * also removes refreshTask from it.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * unregisterListeners removes any pending run of this task from mainHandler.
   */
  public final ActionRunnable refreshTask = new ActionRunnable(13, this);
  public long lastUpdateMillis;
  /**
   * Set in each onListen from the "fuelType" argument; decides whether fuel values are read and
   * whether the two fuel statistic paths are subscribed, and must still hold the same value when
   * unregisterListeners builds its unsubscribe list.
   */
  public boolean isPhev;

  /**
   * Each non-null forwarder marks a live HAL subscription made in onListen; unregisterListeners
   * unsubscribes it with the same path list and sets the field back to null.
   */
  public TelemetryEventForwarder statisticListener;
  public TelemetryEventForwarder speedListener;
  public TelemetryEventForwarder gearboxListener;
  public TelemetryEventForwarder tyreListener;
  public TelemetryEventForwarder accelerateListener;
  public TelemetryEventForwarder brakeListener;
  public TelemetryEventForwarder steeringListener;
  public TelemetryEventForwarder pm25Listener;
  public TelemetryEventForwarder acListener;
  public TelemetryEventForwarder lightListener;
  /**
   * emitPm25Values clears this flag and unregisterListeners resets it, so no PM2.5 send counts as
   * pending after teardown.
   */
  public boolean pm25Pending;
  /**
   * Stamped with the wall-clock time each time emitPm25Values sends the cached values.
   */
  public long lastPm25Millis;
  /**
   * Cached inside and outside PM2.5 values; emitPm25Values clamps them with
   * SystemHelper.clampDisplayValue before sending.
   */
  public int pm25Inside;
  public int pm25Outside;

  /**
   * Created lazily, either by readCarAdapterSnapshot or by the stub-mode branch of onListen, and
   * kept across streams so its stored listeners can be removed by a later unregisterListeners.
   */
  public CarAdapterSession carAdapterSession;

  public VehicleTelemetry(Context context, Activity activity) {
    this.appContext = context.getApplicationContext();
    this.activity = activity;
  }

  /**
   * Copies src into out, renaming only the key "error" to prefix + "_error"; e.g. prefix "speed"
   * and src {"error": "x", "currentSpeed": 40.0} add "speed_error" = "x" and "currentSpeed" =
   * 40.0. Other keys are copied unprefixed, so an equal key from a later merge overwrites the
   * earlier one.
   */
  public static void mergeWithPrefix(HashMap<String, Object> out, String prefix, HashMap<String, Object> src) {
    for (Map.Entry<String, Object> e : src.entrySet()) {
      if ("error".equals(e.getKey())) {
        out.put(prefix + "_error", e.getValue());
      } else {
        out.put(e.getKey(), e.getValue());
      }
    }
  }

  /**
   * Throws at once unless the HAL client exists and its socket is connected; after that each
   * device group is read into its own map and failures are recorded as keys, so the method
   * normally returns a partial map instead of throwing. Groups are read in a fixed order:
   * statistic, speed, gearbox, tyre, PM2.5 level, PM2.5 value.
   */
  public static HashMap<String, Object> collectFullSnapshot(Context context, boolean isPhev) {
    HalApiClient halClient = HalDaemonManager.halClient;
    if (halClient == null || !halClient.isSocketConnected()) {
      throw new IllegalStateException("Hal service call failed, and fallback is disabled");
    }
    HashMap<String, Object> data = new HashMap<>();

    HashMap<String, Object> statistic = new HashMap<>();
    // Labelled block: a missing class or a failed getInstance breaks out early with a single
    // "error" entry, which mergeWithPrefix turns into "statistic_error".
    readStatistic: {
      Class<?> cls;
      try {
        cls = Class.forName("android." + "hardware.bydauto.statistic.BYDAutoStatisticDevice");
      } catch (ClassNotFoundException | LinkageError e) {
        statistic.put("error", "class not found: " + "android." + "hardware.bydauto.statistic.BYDAutoStatisticDevice");
        break readStatistic;
      }
      Object inst;
      try {
        Method getInstance = cls.getMethod("getInstance", Context.class);
        // getInstance is static, so invoke gets null as the receiver.
        inst = getInstance.invoke(null, GrantingContextWrapper.of(context));
      } catch (Throwable t) {
        statistic.put("error", "getInstance: " + t.getClass().getSimpleName() + " " + t.getMessage());
        break readStatistic;
      }
      if (inst == null) {
        statistic.put("error", "getInstance returned null");
      } else {
        // Set before any getter runs, so it is true once an instance exists, even if every getter
        // below then fails.
        statistic.put("statisticApiAvailable", true);
        try {
          Object v = cls.getMethod("getElecPercentageValue").invoke(inst);
          // Double is used as is, Float is widened, and anything else is parsed from its string
          // form; e.g. an Integer 57 becomes "57" and then 57.0, while a null result becomes
          // "null" and the NumberFormatException lands in the Throwable branch below.
          statistic.put("elecPercentageValue", v instanceof Double ? (Double) v : (v instanceof Float ? ((Float) v).doubleValue() : Double.parseDouble(String.valueOf(v))));
        } catch (java.lang.reflect.InvocationTargetException ite) {
          // InvocationTargetException wraps whatever the getter itself threw, so the cause is
          // unwrapped and reported with its full class name; lookup and parse failures use the
          // simple class name instead.
          Throwable cause = ite.getCause() != null ? ite.getCause() : ite;
          statistic.put("getElecPercentageValue_error", cause.getClass().getName() + ": " + cause.getMessage());
        } catch (Throwable t) {
          statistic.put("getElecPercentageValue_error", t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        try {
          Object v = cls.getMethod("getElecDrivingRangeValue").invoke(inst);
          // An Integer is kept; any other result is parsed from its string form, so a Long 320
          // gives 320, but a result like "12.5" fails the parse and yields only
          // getElecDrivingRangeValue_error.
          statistic.put("elecDrivingRangeKm", v instanceof Integer ? (Integer) v : Integer.parseInt(String.valueOf(v)));
        } catch (java.lang.reflect.InvocationTargetException ite) {
          Throwable cause = ite.getCause() != null ? ite.getCause() : ite;
          statistic.put("getElecDrivingRangeValue_error", cause.getClass().getName() + ": " + cause.getMessage());
        } catch (Throwable t) {
          statistic.put("getElecDrivingRangeValue_error", t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        try {
          Object v = cls.getMethod("getTotalMileageValue").invoke(inst);
          statistic.put("totalMileageKm", v instanceof Integer ? (Integer) v : Integer.parseInt(String.valueOf(v)));
        } catch (java.lang.reflect.InvocationTargetException ite) {
          Throwable cause = ite.getCause() != null ? ite.getCause() : ite;
          statistic.put("getTotalMileageValue_error", cause.getClass().getName() + ": " + cause.getMessage());
        } catch (Throwable t) {
          statistic.put("getTotalMileageValue_error", t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        // The two fuel getters are called only for a PHEV stream, so on other streams neither
        // their values nor their error keys appear.
        if (isPhev) {
          try {
            Object v = cls.getMethod("getFuelPercentageValue").invoke(inst);
            statistic.put("fuelPercentageValue", v instanceof Integer ? (Integer) v : Integer.parseInt(String.valueOf(v)));
          } catch (java.lang.reflect.InvocationTargetException ite) {
            Throwable cause = ite.getCause() != null ? ite.getCause() : ite;
            statistic.put("getFuelPercentageValue_error", cause.getClass().getName() + ": " + cause.getMessage());
          } catch (Throwable t) {
            statistic.put("getFuelPercentageValue_error", t.getClass().getSimpleName() + ": " + t.getMessage());
          }
          try {
            Object v = cls.getMethod("getFuelDrivingRangeValue").invoke(inst);
            statistic.put("fuelDrivingRangeKm", v instanceof Integer ? (Integer) v : Integer.parseInt(String.valueOf(v)));
          } catch (java.lang.reflect.InvocationTargetException ite) {
            Throwable cause = ite.getCause() != null ? ite.getCause() : ite;
            statistic.put("getFuelDrivingRangeValue_error", cause.getClass().getName() + ": " + cause.getMessage());
          } catch (Throwable t) {
            statistic.put("getFuelDrivingRangeValue_error", t.getClass().getSimpleName() + ": " + t.getMessage());
          }
        }
      }
    }
    mergeWithPrefix(data, "statistic", statistic);

    HashMap<String, Object> speed = new HashMap<>();
    // Same early-break layout as the statistic block; its "error" entry becomes "speed_error"
    // after merging.
    readSpeed: {
      Class<?> cls;
      try {
        cls = Class.forName("android." + "hardware.bydauto.speed.BYDAutoSpeedDevice");
      } catch (ClassNotFoundException | LinkageError e) {
        speed.put("error", "class not found: " + "android." + "hardware.bydauto.speed.BYDAutoSpeedDevice");
        break readSpeed;
      }
      Object inst;
      try {
        Method getInstance = cls.getMethod("getInstance", Context.class);
        inst = getInstance.invoke(null, GrantingContextWrapper.of(context));
      } catch (Throwable t) {
        speed.put("error", "getInstance: " + t.getClass().getSimpleName() + " " + t.getMessage());
        break readSpeed;
      }
      if (inst == null) {
        speed.put("error", "getInstance returned null");
      } else {
        speed.put("speedApiAvailable", true);
        try {
          Object v = cls.getMethod("getCurrentSpeed").invoke(inst);
          // Same numeric conversion as elecPercentageValue, so currentSpeed is always stored as a
          // double.
          double kmh = v instanceof Double ? (Double) v : (v instanceof Float ? ((Float) v).doubleValue() : Double.parseDouble(String.valueOf(v)));
          speed.put("currentSpeed", kmh);
        } catch (java.lang.reflect.InvocationTargetException ite) {
          Throwable cause = ite.getCause() != null ? ite.getCause() : ite;
          speed.put("getCurrentSpeed_error", cause.getClass().getName() + ": " + cause.getMessage());
        } catch (Throwable t) {
          speed.put("getCurrentSpeed_error", t.getClass().getSimpleName() + ": " + t.getMessage());
        }
      }
    }
    mergeWithPrefix(data, "speed", speed);

    // The helper list is empty; any element in it is an error.
    Iterator<SystemHelper> helpers = unusedHelpers.iterator();
    if (helpers.hasNext()) {
      throw Strings.unexpectedElement(helpers);
    }

    // One try covers class lookup and getInstance, so any failure there is stored directly as
    // "gearbox_error"; this map is added with putAll, not mergeWithPrefix, so no prefixing
    // happens.
    HashMap<String, Object> gearbox = new HashMap<>();
    try {
      Class<?> cls = Class.forName("android." + "hardware.bydauto.gearbox.BYDAutoGearboxDevice");
      Method getInstance = cls.getMethod("getInstance", Context.class);
      Object inst = getInstance.invoke(null, GrantingContextWrapper.of(context));
      if (inst == null) {
        gearbox.put("gearbox_error", "getInstance returned null");
      } else {
        // The getter is looked up on the runtime class of the instance rather than on cls.
        Class<?> instClass = inst.getClass();
        // Only the first entry of SystemHelper.gearboxMethodNames is read; its name doubles as the
        // result key and as the stem of its error key.
        String name = SystemHelper.gearboxMethodNames[0];
        try {
          Method m = instClass.getMethod(name);
          Object result = m.invoke(inst);
          // The result is stored as a string, with a null result stored as the text "null".
          gearbox.put(name, result == null ? "null" : String.valueOf(result));
        } catch (java.lang.reflect.InvocationTargetException ite) {
          Throwable cause = ite.getCause() != null ? ite.getCause() : ite;
          gearbox.put(name + "_error", cause.getClass().getSimpleName() + ": " + cause.getMessage());
        } catch (Throwable t) {
          gearbox.put(name + "_error", t.getClass().getSimpleName() + ": " + t.getMessage());
        }
      }
    } catch (Throwable t) {
      gearbox.put("gearbox_error", t.getClass().getSimpleName() + ": " + t.getMessage());
    }
    data.putAll(gearbox);

    // All four wheels start as "--" so the map always carries FL, FR, RL and RR; they are replaced
    // only when the block reaches the reads at its end. Failures here are logged and never added
    // as error keys.
    HashMap<String, Object> tyre = new HashMap<>();
    tyre.put("FL", "--");
    tyre.put("FR", "--");
    tyre.put("RL", "--");
    tyre.put("RR", "--");
    readTyre: {
      Class<?> cls;
      try {
        cls = Class.forName("android." + "hardware.bydauto.tyre.BYDAutoTyreDevice");
      } catch (ClassNotFoundException | LinkageError e) {
        Logger.log("D", "TalbevoTyre", "Tyre device class not on classpath", e);
        break readTyre;
      }
      Object inst;
      try {
        Method getInstance = cls.getMethod("getInstance", Context.class);
        inst = getInstance.invoke(null, GrantingContextWrapper.of(context));
      } catch (Throwable t) {
        Logger.warn("TalbevoTyre", "getInstance", t);
        break readTyre;
      }
      if (inst == null) {
        break readTyre;
      }
      tyre.put("tyreApiAvailable", true);
      // Fallbacks used when the matching static field cannot be read; each field is read in its
      // own try, so one missing field keeps only its own default.
      int invalid = -1;
      int min = 0;
      int max = 4094;
      try {
        // getInt(null) reads a static int field.
        invalid = cls.getField("TYRE_COMMAND_INVALID_VALUE").getInt(null);
      } catch (Throwable ignored) {}
      try {
        min = cls.getField("TYRE_PRESSURE_VALUE_MIN").getInt(null);
      } catch (Throwable ignored) {}
      try {
        max = cls.getField("TYRE_PRESSURE_VALUE_MAX").getInt(null);
      } catch (Throwable ignored) {}
      Method getPressure;
      try {
        getPressure = cls.getMethod("getTyrePressureValue", int.class);
      } catch (Throwable t) {
        Logger.warn("TalbevoTyre", "getTyrePressureValue", t);
        break readTyre;
      }
      // Wheel indexes 1 to 4 are passed in the order FL, FR, RL, RR, together with the invalid
      // marker and the min and max bounds read above.
      tyre.put("FL", SystemHelper.readTyrePressure(getPressure, inst, 1, invalid, min, max));
      tyre.put("FR", SystemHelper.readTyrePressure(getPressure, inst, 2, invalid, min, max));
      tyre.put("RL", SystemHelper.readTyrePressure(getPressure, inst, 3, invalid, min, max));
      tyre.put("RR", SystemHelper.readTyrePressure(getPressure, inst, 4, invalid, min, max));
    }
    data.putAll(tyre);

    // Every failure path writes 0 for both level keys, so pm25LevelInside and pm25LevelOutside are
    // always present; the cause goes to pm25_poll_error or getPM2p5Level_error.
    HashMap<String, Object> pm25Level = new HashMap<>();
    readPm25Level: {
      Class<?> cls;
      try {
        cls = Class.forName("android." + "hardware.bydauto.pm2p5.BYDAutoPM2p5Device");
      } catch (ClassNotFoundException | LinkageError e) {
        pm25Level.put("pm25LevelInside", 0);
        pm25Level.put("pm25LevelOutside", 0);
        pm25Level.put("pm25_poll_error", "class not found: " + "android." + "hardware.bydauto.pm2p5.BYDAutoPM2p5Device");
        break readPm25Level;
      }
      Object inst;
      try {
        Method getInstance = cls.getMethod("getInstance", Context.class);
        inst = getInstance.invoke(null, GrantingContextWrapper.of(context));
      } catch (Throwable t) {
        pm25Level.put("pm25LevelInside", 0);
        pm25Level.put("pm25LevelOutside", 0);
        pm25Level.put("pm25_poll_error", "getInstance: " + t.getClass().getSimpleName() + " " + t.getMessage());
        break readPm25Level;
      }
      if (inst == null) {
        pm25Level.put("pm25LevelInside", 0);
        pm25Level.put("pm25LevelOutside", 0);
        pm25Level.put("pm25_poll_error", "getInstance returned null");
      } else {
        try {
          Method getLevel = cls.getMethod("getPM2p5Level");
          Object levelResult = getLevel.invoke(inst);
          int inside = 0;
          int outside = 0;
          // A result that is not an int[], including null, leaves both values at 0 without an
          // error key; a one-element array fills only the inside value.
          if (levelResult instanceof int[]) {
            int[] levels = (int[]) levelResult;
            inside = levels.length >= 1 ? levels[0] : 0;
            outside = levels.length >= 2 ? levels[1] : 0;
          }
          // Both values pass through SystemHelper.clampLevel before they are stored.
          pm25Level.put("pm25LevelInside", SystemHelper.clampLevel(inside));
          pm25Level.put("pm25LevelOutside", SystemHelper.clampLevel(outside));
        } catch (Throwable t) {
          Logger.warn("TalbevoPM2p5", "getPM2p5Level", t);
          pm25Level.put("pm25LevelInside", 0);
          pm25Level.put("pm25LevelOutside", 0);
          pm25Level.put("getPM2p5Level_error", t.getClass().getSimpleName() + ": " + t.getMessage());
        }
      }
    }
    data.putAll(pm25Level);

    // Repeats the class lookup and getInstance independently of the level block, so a failure in
    // one does not skip the other; errors go to pm25_value_error or getPM2p5Value_error.
    HashMap<String, Object> pm25Value = new HashMap<>();
    readPm25Value: {
      Class<?> cls;
      try {
        cls = Class.forName("android." + "hardware.bydauto.pm2p5.BYDAutoPM2p5Device");
      } catch (ClassNotFoundException | LinkageError e) {
        pm25Value.put("pm25ValueInside", 0);
        pm25Value.put("pm25ValueOutside", 0);
        pm25Value.put("pm25_value_error", "class not found: " + "android." + "hardware.bydauto.pm2p5.BYDAutoPM2p5Device");
        break readPm25Value;
      }
      Object inst;
      try {
        Method getInstance = cls.getMethod("getInstance", Context.class);
        inst = getInstance.invoke(null, GrantingContextWrapper.of(context));
      } catch (Throwable t) {
        pm25Value.put("pm25ValueInside", 0);
        pm25Value.put("pm25ValueOutside", 0);
        pm25Value.put("pm25_value_error", "getInstance: " + t.getClass().getSimpleName() + " " + t.getMessage());
        break readPm25Value;
      }
      if (inst == null) {
        pm25Value.put("pm25ValueInside", 0);
        pm25Value.put("pm25ValueOutside", 0);
        pm25Value.put("pm25_value_error", "getInstance returned null");
      } else {
        try {
          Method getValue = cls.getMethod("getPM2p5Value");
          Object valueResult = getValue.invoke(inst);
          int inside = 0;
          int outside = 0;
          if (valueResult instanceof int[]) {
            int[] vals = (int[]) valueResult;
            inside = vals.length >= 1 ? vals[0] : 0;
            outside = vals.length >= 2 ? vals[1] : 0;
          }
          // Values pass through SystemHelper.clampDisplayValue, the same clamp emitPm25Values
          // applies to the cached values.
          pm25Value.put("pm25ValueInside", SystemHelper.clampDisplayValue(inside));
          pm25Value.put("pm25ValueOutside", SystemHelper.clampDisplayValue(outside));
        } catch (Throwable t) {
          Logger.warn("TalbevoPM2p5", "getPM2p5Value", t);
          pm25Value.put("pm25ValueInside", 0);
          pm25Value.put("pm25ValueOutside", 0);
          pm25Value.put("getPM2p5Value_error", t.getClass().getSimpleName() + ": " + t.getMessage());
        }
      }
    }
    data.putAll(pm25Value);

    return data;
  }

  /**
   * Area 1 maps to the main temperature and area 2 to the deputy one; any other area returns
   * before logging, and nothing is sent for it.
   */
  public final void onAcTemperatureChanged(int area, int value) {
    String key;
    if (area == 1) {
      key = "acTemperatureMain";
    } else if (area == 2) {
      key = "acTemperatureDeputy";
    } else {
      return;
    }
    Logger.debug("TalbevoVehicleTelemetry", "onAcTemperatureChanged area=" + area + " value=" + value);
    HashMap<String, Object> snapshot = new HashMap<>();
    snapshot.put(key, value);
    // Sends a map holding only the one changed key, not a full snapshot.
    emitSnapshot(snapshot);
  }

  /**
   * Listeners are removed before the sink is cleared; any emitSnapshot after this is dropped
   * because the sink is null.
   */
  @Override public final void onCancel() {
    unregisterListeners();
    eventSink = null;
  }

  public final void onAcTemperatureUnitChanged(int value) {
    Logger.debug("TalbevoVehicleTelemetry", "onAcTemperatureUnitChanged unit=" + value);
    HashMap<String, Object> snapshot = new HashMap<>();
    snapshot.put("acTemperatureUnit", value);
    emitSnapshot(snapshot);
  }

  /**
   * Clears the pending flag and records the send time before building the map, then sends only the
   * two cached PM2.5 values.
   */
  public final void emitPm25Values() {
    pm25Pending = false;
    lastPm25Millis = System.currentTimeMillis();
    HashMap<String, Object> snapshot = new HashMap<>();
    snapshot.put("pm25ValueInside", SystemHelper.clampDisplayValue(pm25Inside));
    snapshot.put("pm25ValueOutside", SystemHelper.clampDisplayValue(pm25Outside));
    emitSnapshot(snapshot);
  }

  /**
   * In-process counterpart of collectFullSnapshot used in stub mode; it builds the session on
   * first use, connects, and returns only an "error" entry when reconnect reports no connection.
   * Each manager is fetched and checked for null separately, so a missing manager skips only its
   * own keys.
   */
  public final HashMap<String, Object> readCarAdapterSnapshot(boolean readFuel) {
    if (carAdapterSession == null) {
      carAdapterSession = new CarAdapterSession(appContext, new TypedDelegate(24, this));
    }
    CarAdapterHolder holder = carAdapterSession.holder;
    // The result of connect is not checked here; the reconnect result below decides whether any
    // manager is read.
    holder.connect();
    HashMap<String, Object> m = new HashMap<>();
    if (!holder.reconnect()) {
      m.put("error", "CarAdapterService not connected");
      return m;
    }
    CarSensorAdapterManager sensor = holder.getSensorManager();
    if (sensor == null) {
      m.put("speed_error", "CarSensorAdapterManager not available");
    } else {
      try {
        // Cast to double so currentSpeed has the same type as in collectFullSnapshot.
        m.put("currentSpeed", (double) sensor.getCurrentSpeed());
        m.put("speedApiAvailable", true);
      } catch (Exception ex) {
        m.put("getCurrentSpeed_error", ex.getClass().getName() + ": " + ex.getMessage());
        Logger.warn("Dl5Telemetry", "readSpeedSnapshot", ex);
      }
    }
    CarGeneralAdapterManager gen = holder.getGeneralManager();
    if (gen == null) {
      m.put("statistic_error", "CarGeneralAdapterManager not available");
    } else {
      try {
        m.put("elecPercentageValue", (double) gen.getElecPercentageValue());
        m.put("statisticApiAvailable", true);
      } catch (Exception ex) {
        m.put("getElecPercentageValue_error", ex.getClass().getName() + ": " + ex.getMessage());
        Logger.warn("Dl5Telemetry", "readStatisticSnapshot elec", ex);
      }
      if (readFuel) {
        try {
          // Read only when readFuel is true; onListen passes isPhev here.
          m.put("fuelPercentageValue", gen.getFuelPercentageValue());
        } catch (Exception ex) {
          m.put("getFuelPercentageValue_error", ex.getClass().getName() + ": " + ex.getMessage());
          Logger.warn("Dl5Telemetry", "readStatisticSnapshot fuel", ex);
        }
      }
    }
    CarBodyManager body = holder.getBodyManager();
    if (body != null) {
      try {
        // The shift mode is stored as a string under getGearboxAutoModeType.
        m.put("getGearboxAutoModeType", String.valueOf(body.getShiftMode()));
      } catch (Exception ex) {
        Logger.debug("Dl5Telemetry", "readGearboxSnapshot: " + ex.getMessage());
      }
    }
    CarBodyManager bodyTyre = holder.getBodyManager();
    if (bodyTyre != null) {
      try {
        CarGeneralAdapterManager genTyre = holder.getGeneralManager();
        if (genTyre != null) {
          // The pressure unit is only logged, never stored in the map.
          Logger.info("Dl5Telemetry", "readTyreSnapshot u=" + genTyre.getPressureUnit());
        }
      } catch (Exception ex) {
        Logger.debug("Dl5Telemetry", "readTyreSnapshot u: " + ex.getMessage());
      }
      try {
        // Each wheel value is normalized and kept only when positive; e.g. a normalized 0 or a
        // negative value leaves tyrePressureLF out of the map entirely. These keys differ from the
        // FL/FR/RL/RR keys of collectFullSnapshot.
        int v = CarAdapterSession.normalizePressure(bodyTyre.getTyrePressureValueByTypeLf());
        String val = v > 0 ? String.valueOf(v) : null;
        if (val != null) m.put("tyrePressureLF", val);
      } catch (Exception ex) {
        Logger.debug("Dl5Telemetry", "readTyreSnapshot LF: " + ex.getMessage());
      }
      try {
        int v = CarAdapterSession.normalizePressure(bodyTyre.getTyrePressureValueByTypeRf());
        String val = v > 0 ? String.valueOf(v) : null;
        if (val != null) m.put("tyrePressureRF", val);
      } catch (Exception ex) {
        Logger.debug("Dl5Telemetry", "readTyreSnapshot RF: " + ex.getMessage());
      }
      try {
        int v = CarAdapterSession.normalizePressure(bodyTyre.getTyrePressureValueByTypeLb());
        String val = v > 0 ? String.valueOf(v) : null;
        if (val != null) m.put("tyrePressureLR", val);
      } catch (Exception ex) {
        Logger.debug("Dl5Telemetry", "readTyreSnapshot LR: " + ex.getMessage());
      }
      try {
        int v = CarAdapterSession.normalizePressure(bodyTyre.getTyrePressureValueByTypeRb());
        String val = v > 0 ? String.valueOf(v) : null;
        if (val != null) m.put("tyrePressureRR", val);
      } catch (Exception ex) {
        Logger.debug("Dl5Telemetry", "readTyreSnapshot RR: " + ex.getMessage());
      }
    }
    HvacAdapterManager hvacPm = holder.getHvacManager();
    if (hvacPm != null) {
      try {
        // Both values are written only when the array has at least two elements; null or shorter
        // arrays add nothing, where collectFullSnapshot would store zeros.
        int[] levels = hvacPm.getPM2p5Level();
        if (levels != null && levels.length >= 2) {
          m.put("pm25LevelInside", SystemHelper.clampLevel(levels[0]));
          m.put("pm25LevelOutside", SystemHelper.clampLevel(levels[1]));
        }
      } catch (Exception ex) {
        Logger.debug("Dl5Telemetry", "readPm25Snapshot levels: " + ex.getMessage());
      }
      try {
        int[] values = hvacPm.getPM2p5Value();
        if (values != null && values.length >= 2) {
          m.put("pm25ValueInside", SystemHelper.clampDisplayValue(values[0]));
          m.put("pm25ValueOutside", SystemHelper.clampDisplayValue(values[1]));
        }
      } catch (Exception ex) {
        Logger.debug("Dl5Telemetry", "readPm25Snapshot values: " + ex.getMessage());
      }
    }
    HvacAdapterManager hvacAc = holder.getHvacManager();
    // Each AC reading has its own try, so one failing getter leaves the other two in the map.
    if (hvacAc != null) {
      try {
        m.put("acTemperatureMain", hvacAc.getTempratureMain());
      } catch (Exception ex) {
        Logger.debug("Dl5Telemetry", "readAcSnapshot main: " + ex.getMessage());
      }
      try {
        m.put("acTemperatureDeputy", hvacAc.getTempratureDeputy());
      } catch (Exception ex) {
        Logger.debug("Dl5Telemetry", "readAcSnapshot deputy: " + ex.getMessage());
      }
      try {
        m.put("acTemperatureUnit", hvacAc.getTemperatureUnit());
      } catch (Exception ex) {
        Logger.debug("Dl5Telemetry", "readAcSnapshot unit: " + ex.getMessage());
      }
    }
    return m;
  }

  /**
   * The sink field is read once into a local, so a later null from onCancel does not affect this
   * call; a PendingCallback holding that sink and the map is then posted to the main handler.
   */
  public final void emitSnapshot(HashMap<String, Object> data) {
    EventChannel.EventSink sink = eventSink;
    if (sink == null) return;
    mainHandler.post(new PendingCallback(this, sink, data, 16));
  }

  /**
   * Tears down in two stages: in stub mode, the session's pending task and its four in-process
   * listeners; then every HAL forwarder. Each step checks for null first, so calling this
   * repeatedly is harmless.
   */
  public final void unregisterListeners() {
    // The session listeners are removed only while stub mode is reported at the time of this call.
    if (AvmCameraDiscovery.isStubMode()) {
      CarAdapterSession session = carAdapterSession;
      if (session != null) {
        Handler handler = session.handler;
        if (handler != null) {
          // The session's pending task is removed from its own handler and then forgotten.
          ActionRunnable pending = (ActionRunnable) session.pendingTask;
          if (pending != null) {
            handler.removeCallbacks(pending);
            session.pendingTask = null;
          }
        }
        Dl5SensorTelemetryListener sensorListener = (Dl5SensorTelemetryListener) session.sensorListener;
        // The field is cleared before the unregister attempt, so a failing unregister is only
        // logged and is not tried again on the next call.
        session.sensorListener = null;
        CarAdapterHolder holder = session.holder;
        if (sensorListener != null) {
          CarSensorAdapterManager sensor = holder.getSensorManager();
          if (sensor != null) {
            try {
              sensor.unregisterSensorCallback(sensorListener);
              Logger.debug("Dl5Telemetry", "sensor listener unregistered");
            } catch (Exception ex) {
              Strings.logFailure(ex, new StringBuilder("unregisterSensorCallback: "), "Dl5Telemetry");
            }
          }
        }
        Dl5GeneralTelemetryListener generalListener = (Dl5GeneralTelemetryListener) session.generalListener;
        session.generalListener = null;
        if (generalListener != null) {
          CarGeneralAdapterManager gen = holder.getGeneralManager();
          if (gen != null) {
            try {
              gen.unsubscribeCarGeneralCallback(generalListener);
              Logger.debug("Dl5Telemetry", "general listener unregistered");
            } catch (Exception ex) {
              Strings.logFailure(ex, new StringBuilder("unsubscribeCarGeneralCallback: "), "Dl5Telemetry");
            }
          }
        }
        Dl5BodyTelemetryListener bodyListener = (Dl5BodyTelemetryListener) session.bodyListener;
        session.bodyListener = null;
        if (bodyListener != null) {
          CarBodyManager body = holder.getBodyManager();
          if (body != null) {
            try {
              body.unsubscribeBodyCallback(bodyListener);
              Logger.debug("Dl5Telemetry", "body listener unregistered");
            } catch (Exception ex) {
              Strings.logFailure(ex, new StringBuilder("unsubscribeBodyCallback: "), "Dl5Telemetry");
            }
          }
        }
        HvacCallback hvacListener = (HvacCallback) session.hvacListener;
        session.hvacListener = null;
        if (hvacListener != null) {
          HvacAdapterManager hvac = holder.getHvacManager();
          if (hvac != null) {
            try {
              hvac.removeHvacChangedListener(hvacListener);
              Logger.debug("Dl5Telemetry", "hvac listener unregistered");
            } catch (Exception ex) {
              Strings.logFailure(ex, new StringBuilder("removeHvacChangedListener: "), "Dl5Telemetry");
            }
          }
        }
        Logger.debug("TalbevoVehicleTelemetry", "DL5 in-process telemetry listeners unregistered");
      }
    }
    // Each HAL forwarder field is set to null even when the client is gone, so the next onListen
    // starts from empty fields; the statistic path list is rebuilt from the current isPhev.
    if (statisticListener != null) {
      HalApiClient client = HalDaemonManager.halClient;
      if (client != null) {
        List<String> paths = new ArrayList<>();
        paths.add("statistic.onElecPercentageChanged");
        paths.add("statistic.onElecDrivingRangeChanged");
        paths.add("statistic.onTotalMileageValueChanged");
        if (isPhev) {
          paths.add("statistic.onFuelPercentageChanged");
          paths.add("statistic.onFuelDrivingRangeChanged");
        }
        client.unsubscribe(paths, statisticListener);
      }
      statisticListener = null;
    }
    if (gearboxListener != null) {
      HalApiClient client = HalDaemonManager.halClient;
      if (client != null) {
        List<String> unpaths = Collections.singletonList("gearbox.onGearboxAutoModeTypeChanged");
        client.unsubscribe(unpaths, gearboxListener);
      }
      gearboxListener = null;
    }
    if (tyreListener != null) {
      HalApiClient client = HalDaemonManager.halClient;
      if (client != null) {
        List<String> unpaths = Collections.singletonList("tyre.onTyrePressureValueChanged");
        client.unsubscribe(unpaths, tyreListener);
      }
      tyreListener = null;
    }
    if (speedListener != null) {
      HalApiClient client = HalDaemonManager.halClient;
      if (client != null) {
        List<String> unpaths = Collections.singletonList("speed.onSpeedChanged");
        client.unsubscribe(unpaths, speedListener);
      }
      speedListener = null;
    }
    if (accelerateListener != null) {
      HalApiClient client = HalDaemonManager.halClient;
      if (client != null) {
        List<String> unpaths = Collections.singletonList("speed.onAccelerateDeepnessChanged");
        client.unsubscribe(unpaths, accelerateListener);
      }
      accelerateListener = null;
    }
    if (brakeListener != null) {
      HalApiClient client = HalDaemonManager.halClient;
      if (client != null) {
        List<String> unpaths = Collections.singletonList("speed.onBrakeDeepnessChanged");
        client.unsubscribe(unpaths, brakeListener);
      }
      brakeListener = null;
    }
    if (steeringListener != null) {
      HalApiClient client = HalDaemonManager.halClient;
      if (client != null) {
        List<String> unpaths = Collections.singletonList("bodywork.onSteeringWheelValueChanged");
        client.unsubscribe(unpaths, steeringListener);
      }
      steeringListener = null;
    }
    if (pm25Listener != null) {
      HalApiClient client = HalDaemonManager.halClient;
      if (client != null) {
        List<String> unpaths = Arrays.asList("pm2p5.onPM2p5LevelChanged", "pm2p5.onPM2p5ValueChanged");
        client.unsubscribe(unpaths, pm25Listener);
      }
      pm25Listener = null;
    }
    // The refresh task is dropped and the PM2.5 pending flag reset between the PM2.5 and AC
    // unsubscriptions.
    mainHandler.removeCallbacks(refreshTask);
    pm25Pending = false;
    if (acListener != null) {
      HalApiClient client = HalDaemonManager.halClient;
      if (client != null) {
        List<String> unpaths = Arrays.asList("ac.onTemperatureChanged", "ac.onTemperatureUnitChanged");
        client.unsubscribe(unpaths, acListener);
      }
      acListener = null;
    }
    if (lightListener != null) {
      HalApiClient client = HalDaemonManager.halClient;
      if (client != null) {
        List<String> unpaths = Collections.singletonList("light.onHeadlightStateChanged");
        client.unsubscribe(unpaths, lightListener);
      }
      lightListener = null;
    }
  }

  /**
   * Entry point for a new stream. The order matters: the sink is stored first, old listeners are
   * torn down, then isPhev is stored, one full snapshot is sent, and only then are change listeners
   * attached. Subscriptions go to the HAL client when its socket is connected, otherwise to the
   * in-process car adapter in stub mode; with neither, this throws.
   */
  @Override public final void onListen(Object arguments, EventChannel.EventSink events) {
    eventSink = events;
    // Removes listeners left from an earlier onListen so that listening again does not register a
    // second set next to the first. It runs with the earlier isPhev, which chose the fuel paths.
    unregisterListeners();
    // True only when arguments is a Map whose "fuelType" value prints exactly as "PHEV"; e.g.
    // "phev", a missing key or null arguments all give false.
    isPhev = arguments instanceof Map && "PHEV".equals(String.valueOf(((Map) arguments).get("fuelType")));
    // Only the initial snapshot is skipped when there is no sink or the activity is finishing or
    // destroyed; the subscriptions below still run.
    if (eventSink != null && !activity.isFinishing() && !activity.isDestroyed()) {
      try {
        // Any throw from either reader, such as the disconnected-HAL exception of
        // collectFullSnapshot, is sent to the stream as a single telemetry_error entry instead of
        // escaping.
        if (AvmCameraDiscovery.isStubMode()) {
          emitSnapshot(readCarAdapterSnapshot(isPhev));
        } else {
          emitSnapshot(collectFullSnapshot(appContext, isPhev));
        }
      } catch (Throwable t) {
        Logger.warn("TalbevoVehicleTelemetry", "emitFullSnapshot", t);
        HashMap<String, Object> err = new HashMap<>();
        err.put("telemetry_error", t.getClass().getName() + ": " + t.getMessage());
        emitSnapshot(err);
      }
    }
    // The client is looked up and its socket checked again here rather than reusing any earlier
    // result.
    HalApiClient client = HalDaemonManager.halClient;
    if (client != null && client.isSocketConnected()) {
      // Each forwarder gets this object and a distinct int, and is kept in its field so
      // unregisterListeners can unsubscribe the same instance.
      statisticListener = new TelemetryEventForwarder(this, 2);
      {
        List<String> statisticPaths = new ArrayList<>();
        statisticPaths.add("statistic.onElecPercentageChanged");
        statisticPaths.add("statistic.onElecDrivingRangeChanged");
        statisticPaths.add("statistic.onTotalMileageValueChanged");
        // These two fuel paths are added only for PHEV, matching the list unregisterListeners
        // builds from isPhev.
        if (isPhev) {
          statisticPaths.add("statistic.onFuelPercentageChanged");
          statisticPaths.add("statistic.onFuelDrivingRangeChanged");
        }
        client.subscribe(statisticPaths, statisticListener);
      }
      gearboxListener = new TelemetryEventForwarder(this, 3);
      client.subscribe(Collections.singletonList("gearbox.onGearboxAutoModeTypeChanged"), gearboxListener);
      tyreListener = new TelemetryEventForwarder(this, 4);
      client.subscribe(Collections.singletonList("tyre.onTyrePressureValueChanged"), tyreListener);
      speedListener = new TelemetryEventForwarder(this, 5);
      client.subscribe(Collections.singletonList("speed.onSpeedChanged"), speedListener);
      accelerateListener = new TelemetryEventForwarder(this, 6);
      client.subscribe(Collections.singletonList("speed.onAccelerateDeepnessChanged"), accelerateListener);
      brakeListener = new TelemetryEventForwarder(this, 7);
      client.subscribe(Collections.singletonList("speed.onBrakeDeepnessChanged"), brakeListener);
      steeringListener = new TelemetryEventForwarder(this, 8);
      client.subscribe(Collections.singletonList("bodywork.onSteeringWheelValueChanged"), steeringListener);
      pm25Listener = new TelemetryEventForwarder(this, 9);
      {
        // One forwarder serves both the PM2.5 level path and the PM2.5 value path.
        List<String> pm25Paths = Arrays.asList("pm2p5.onPM2p5LevelChanged", "pm2p5.onPM2p5ValueChanged");
        client.subscribe(pm25Paths, pm25Listener);
      }
      acListener = new TelemetryEventForwarder(this, 0);
      {
        List<String> acPaths = Arrays.asList("ac.onTemperatureChanged", "ac.onTemperatureUnitChanged");
        client.subscribe(acPaths, acListener);
      }
      lightListener = new TelemetryEventForwarder(this, 1);
      client.subscribe(Collections.singletonList("light.onHeadlightStateChanged"), lightListener);
    } else if (AvmCameraDiscovery.isStubMode()) {
      // Same lazy creation as in readCarAdapterSnapshot, so the session used for the snapshot is
      // reused here.
      if (carAdapterSession == null) {
        carAdapterSession = new CarAdapterSession(appContext, new TypedDelegate(24, this));
      }
      CarAdapterHolder holder = carAdapterSession.holder;
      // A failed connect is only logged; registerListeners is still called afterwards.
      if (!holder.connect()) {
        Logger.error("TalbevoVehicleTelemetry", "DL5 telemetry provider connect failed");
      }
      carAdapterSession.registerListeners();
      Logger.info("TalbevoVehicleTelemetry", "DL5 in-process telemetry listeners registered");
    } else {
      // Reached only when neither the HAL socket nor stub mode is available; by then the snapshot
      // or its error map has already been posted and eventSink stays set.
      throw new IllegalStateException("Hal service call failed, and fallback is disabled");
    }
  }
}
