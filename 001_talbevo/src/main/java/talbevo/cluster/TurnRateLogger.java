package talbevo.cluster;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/** Logs the car's turn rate (gyroscope z axis, degrees per second) at most once a second. */
public final class TurnRateLogger implements SensorEventListener {
    public long lastLogMs;

    public TurnRateLogger() {
        SensorManager sm = (SensorManager) BodyworkRpc.createSystemContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyro == null) throw new IllegalStateException("no gyroscope");
        sm.registerListener(this, gyro, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override public void onSensorChanged(SensorEvent event) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastLogMs < 1000) return;
        lastLogMs = now;
        DaemonLog.debug("HalTurnRate", "turn rate " + Math.round(Math.toDegrees(event.values[2])) + " deg/s");
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
