package car.telemetry;

import app.vision.Logger;

import com.ts.lib.caradapter.interfaces.OnCarAdapterConnectListener;

/**
 * Connection lifecycle listener for CarAdapterHolder.
 *
 * On binder drop it clears all cached manager references; the accessors
 * re-acquire them lazily.
 */
public final class Dl5ConnectionListener implements OnCarAdapterConnectListener {

    private static final String TAG = "Dl5CarAdapter";

    /**
     * Writes the owner's volatile manager fields directly without taking the owner's lock.
     */
    public final CarAdapterHolder owner;

    public Dl5ConnectionListener(CarAdapterHolder owner) {
        this.owner = owner;
    }

    @Override
    public void onBinderStateChanged(boolean connected) {
        Logger.info(TAG, "onBinderStateChanged: connected=" + connected);
        // A connect event clears nothing; the fields stay null until an accessor acquires them
        // again.
        if (!connected) {
            // Binder lost — drop cached managers.
            owner.sensorManager  = null;
            owner.generalManager = null;
            owner.bodyManager    = null;
            owner.hvacManager    = null;
        }
    }
}
