package car.telemetry;

import app.vision.Logger;

import android.content.Context;

import com.ts.lib.caradapter.CarAdapterManager;
import com.ts.lib.caradapter.body.CarBodyManager;
import com.ts.lib.caradapter.general.CarGeneralAdapterManager;
import com.ts.lib.caradapter.hvac.HvacAdapterManager;
import com.ts.lib.caradapter.sensor.CarSensorAdapterManager;

import java.lang.reflect.Field;

/**
 * Holds the CarAdapterManager connection and the lazily acquired DL5
 * sensor, general, body and HVAC managers.
 */
public final class CarAdapterHolder {
    private static final String LOG = "Dl5CarAdapter";

    /** Application context. */
    public final Context context;

    /** Singleton instance. */
    public static CarAdapterHolder instance;
    /**
     * Guards instance creation, connect and reconnect; the manager accessors take it only to store
     * a manager they acquired.
     */
    public static final Object lock = new Object();

    /** CarAdapterManager — connection lifecycle entry point. */
    public volatile CarAdapterManager adapterManager;

    /** Sensor manager — speed. */
    public volatile CarSensorAdapterManager sensorManager;

    /** General manager — fuel, EV battery charge. */
    public volatile CarGeneralAdapterManager generalManager;

    /** Body manager — gearbox mode, doors, tyre pressure. */
    public volatile CarBodyManager bodyManager;

    /** HVAC manager. */
    public volatile HvacAdapterManager hvacManager;

    // =========================================================================
    // ctor
    // =========================================================================

    /**
     * @param context Application context. Must not be null.
     */
    public CarAdapterHolder(Context context) {
        // Keeps the application context, so the process-wide singleton does not hold a
        // shorter-lived context.
        this.context = context.getApplicationContext();
    }

    /**
     * The first caller's context is used; contexts passed on later calls are ignored.
     */
    public static CarAdapterHolder getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) instance = new CarAdapterHolder(context);
            return instance;
        }
    }


    // =========================================================================
    // Connection lifecycle
    // =========================================================================

    /**
     * Initialize and connect to the DL5 car adapter service.
     *
     * <p>No-op if already bound. Safe to call from any thread.
     *
     * @return true if already bound or the adapter was created and connect() was called,
     *         false if no adapter instance is available or connecting failed.
     */
    public boolean connect() {
        synchronized (lock) {
            try {
                // A bound manager is kept; one that is present but unbound is replaced by whatever
                // getInstance returns.
                if (adapterManager != null && adapterManager.isCarServiceBound()) {
                    // already bound — nothing to do
                    return true;
                }
                CarAdapterManager as = CarAdapterManager.getInstance(context);
                if (as == null) {
                    Logger.warn(LOG, "dl0");
                    return false;
                }
                // Stored before connect so accessors can see it; if connect throws, the field
                // stays set and false is returned.
                adapterManager = as;
                // Registering before connect means binder state callbacks raised by the connect
                // itself reach the listener.
                as.setOnManagerConnChangedListener(new Dl5ConnectionListener(this));
                as.connect();
                // true here only means connect was called; the logged bound flag may still be
                // false.
                Logger.info(LOG, "dl1 b=" + as.isCarServiceBound());
                return true;
            } catch (Exception e) {
                Logger.warn(LOG, "connect failed", e);
                return false;
            }
        }
    }

    /**
     * Re-establish the binder when the service is not bound.
     *
     * <p>Sequence: clear all cached managers → reset the vendor singleton →
     * connect a fresh adapter.
     *
     * @return true if already bound or a new adapter was created and connect() was called.
     */
    public boolean reconnect() {
        synchronized (lock) {
            // Same early exit as connect, so a bound service never loses its cached managers.
            if (adapterManager != null && adapterManager.isCarServiceBound()) {
                // already bound
                return true;
            }
            Logger.warn(LOG, "service not bound — attempting reconnect");

            // Clear stale manager references.
            sensorManager  = null;
            generalManager = null;
            bodyManager    = null;
            hvacManager    = null;

            // Release the old adapter's binding, then reset the vendor singleton so getInstance()
            // builds a fresh one.
            if (adapterManager != null) {
                try { adapterManager.disconnect(); }
                catch (Exception e) { Logger.warn(LOG, "disconnect failed", e); }
                try {
                    Class<?> cls = CarAdapterManager.class;
                    Field f = cls.getDeclaredField("sInstance");
                    f.setAccessible(true);
                    f.set(null, null);
                    Logger.debug(LOG, "dl3");
                } catch (Exception e) {
                    // If the reset fails, connect below may get the same stale instance back from
                    // getInstance.
                    Logger.warn(LOG, "singleton reset failed", e);
                }
            }
            // Cleared so that if connect then fails, accessors see no manager and return null;
            // connect re-enters the lock, which Java monitors allow.
            adapterManager = null;

            // Create + connect fresh adapter.
            return connect();
        }
    }

    // =========================================================================
    // Manager accessors (lazy-loaded; return null while the service is not bound)
    // =========================================================================

    /**
     * Returns the cached CarSensorAdapterManager or acquires it if not yet loaded.
     *
     * @return CarSensorAdapterManager, or null if service is not yet connected.
     */
    public CarSensorAdapterManager getSensorManager() {
        // Lock-free fast path: a cached manager is returned even if the binder has dropped and the
        // listener has not yet cleared it.
        if (sensorManager != null) return sensorManager;
        // Returns null while unbound; callers must handle null and call again later.
        CarAdapterManager am = adapterManager;
        if (am == null || !am.isCarServiceBound()) return null;
        try {
            Object m = am.getCarAdapterManager("sensor");
            // A null or wrong-typed result is logged and yields null; the cache stays empty, so
            // the next call tries again.
            if (m instanceof CarSensorAdapterManager sm) {
                synchronized (lock) { if (adapterManager != am) return null; sensorManager = sm; }
                Logger.debug(LOG, "acquired CarSensorAdapterManager");
                return sensorManager;
            }
            Logger.warn(LOG, "dl2s");
        } catch (Exception e) {
            Logger.warn(LOG, "getSensorManager failed", e);
        }
        return null;
    }

    /**
     * Returns the cached CarGeneralAdapterManager or acquires it if not yet loaded.
     * Used for fuel level and EV battery charge reads.
     *
     * @return CarGeneralAdapterManager, or null if service is not yet connected.
     */
    public CarGeneralAdapterManager getGeneralManager() {
        // Same pattern as getSensorManager, using the "general" key.
        if (generalManager != null) return generalManager;
        CarAdapterManager am = adapterManager;
        if (am == null || !am.isCarServiceBound()) return null;
        try {
            Object m = am.getCarAdapterManager("general");
            if (m instanceof CarGeneralAdapterManager gm) {
                synchronized (lock) { if (adapterManager != am) return null; generalManager = gm; }
                Logger.debug(LOG, "acquired CarGeneralAdapterManager");
                return generalManager;
            }
            Logger.warn(LOG, "dl2g");
        } catch (Exception e) {
            Logger.warn(LOG, "getGeneralManager failed", e);
        }
        return null;
    }

    /**
     * Returns the cached CarBodyManager or acquires it if not yet loaded.
     * Used for gearbox mode, door, and tyre pressure reads.
     *
     * @return CarBodyManager, or null if service is not yet connected.
     */
    public CarBodyManager getBodyManager() {
        // Same pattern as getSensorManager, using the "body" key.
        if (bodyManager != null) return bodyManager;
        CarAdapterManager am = adapterManager;
        if (am == null || !am.isCarServiceBound()) return null;
        try {
            Object m = am.getCarAdapterManager("body");
            if (m instanceof CarBodyManager bm) {
                synchronized (lock) { if (adapterManager != am) return null; bodyManager = bm; }
                Logger.debug(LOG, "acquired CarBodyManager");
                return bodyManager;
            }
            Logger.warn(LOG, "dl2b");
        } catch (Exception e) {
            Logger.warn(LOG, "getBodyManager failed", e);
        }
        return null;
    }

    /**
     * Returns the cached HvacAdapterManager or acquires it if not yet loaded.
     *
     * @return HvacAdapterManager, or null if service is not yet connected.
     */
    public HvacAdapterManager getHvacManager() {
        // Same pattern as getSensorManager, using the "hvac" key.
        if (hvacManager != null) return hvacManager;
        CarAdapterManager am = adapterManager;
        if (am == null || !am.isCarServiceBound()) return null;
        try {
            Object m = am.getCarAdapterManager("hvac");
            if (m instanceof HvacAdapterManager hm) {
                synchronized (lock) { if (adapterManager != am) return null; hvacManager = hm; }
                Logger.debug(LOG, "acquired HvacAdapterManager");
                return hvacManager;
            }
            Logger.warn(LOG, "dl2h");
        } catch (Exception e) {
            Logger.warn(LOG, "getHvacManager failed", e);
        }
        return null;
    }
}
