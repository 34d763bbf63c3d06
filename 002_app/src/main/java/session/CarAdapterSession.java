package session;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.bridge.ActionRunnable;
import app.talbevo.bridge.TypedDelegate;
import app.vision.Logger;
import car.telemetry.CarAdapterHolder;
import car.telemetry.Dl5BodyTelemetryListener;
import car.telemetry.Dl5GeneralTelemetryListener;
import car.telemetry.Dl5SensorTelemetryListener;
import car.telemetry.HvacCallback;

import com.ts.lib.caradapter.body.CarBodyManager;
import com.ts.lib.caradapter.general.CarGeneralAdapterManager;
import com.ts.lib.caradapter.hvac.HvacAdapterManager;
import com.ts.lib.caradapter.sensor.CarSensorAdapterManager;

/**
 * VehicleTelemetry's in-process DL5 session: the vendor car library's managers (holder) and the four listeners
 * that report to the delegate (TypedDelegate kind 24). A manager that is not there yet is retried after a
 * reconnect (ActionRunnable 12).
 */
public final class CarAdapterSession {
    private static final long RETRY_MS = 2000L;

    public final TypedDelegate delegate;
    public final CarAdapterHolder holder;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The retry while it waits: pendingTask until removed or run, retryTask until it runs. */
    public Object pendingTask;
    public Object retryTask;
    public Object sensorListener;
    public Object generalListener;
    public Object bodyListener;
    public Object hvacListener;

    public CarAdapterSession(Context context, TypedDelegate delegate) {
        this.delegate = delegate;
        this.holder = CarAdapterHolder.getInstance(context);
    }

    /** Registers each listener not yet registered whose manager is there; retries once later if one is missing. */
    public void registerListeners() {
        CarAdapterHolder h = (CarAdapterHolder) holder;
        CarSensorAdapterManager sensor = h.getSensorManager();
        if (sensor != null && sensorListener == null) {
            Dl5SensorTelemetryListener l = new Dl5SensorTelemetryListener(this);
            sensor.registerSensorCallback(l);
            sensorListener = l;
        }
        CarGeneralAdapterManager general = h.getGeneralManager();
        if (general != null && generalListener == null) {
            Dl5GeneralTelemetryListener l = new Dl5GeneralTelemetryListener(this);
            general.subscribeCarGeneralCallback(l);
            generalListener = l;
        }
        CarBodyManager body = h.getBodyManager();
        if (body != null && bodyListener == null) {
            Dl5BodyTelemetryListener l = new Dl5BodyTelemetryListener(this);
            body.subscribeCarBodyCallback(l);
            bodyListener = l;
        }
        HvacAdapterManager hvac = h.getHvacManager();
        if (hvac != null && hvacListener == null) {
            HvacCallback l = new HvacCallback(this);
            hvac.setOnHvacChangedListener(l);
            hvacListener = l;
        }
        if ((sensor == null || general == null || body == null || hvac == null) && retryTask == null) {
            Logger.warn("Dl5Telemetry", "manager missing; retrying listener registration in " + RETRY_MS + " ms");
            ActionRunnable retry = new ActionRunnable(12, this);
            pendingTask = retryTask = retry;
            handler.postDelayed(retry, RETRY_MS);
        }
    }

    /** After the retry's reconnect: registers what is still missing. */
    public void finishRetry() {
        pendingTask = null;
        registerListeners();
    }

    /** A tyre pressure of the vendor library (kPa, float) as the telemetry reports it: rounded. */
    public static int normalizePressure(float kPa) {
        return Math.round(kPa);
    }
}
