package car.telemetry;

import app.obrilix.BodyworkListener;
import app.obrilix.TalbevoBodyworkBridge;
import app.vision.Logger;

import android.content.Context;

import com.ts.lib.caradapter.CarAdapterManager;
import com.ts.lib.caradapter.body.CarBodyManager;
import com.ts.lib.caradapter.body.CarBodyPacket;
import com.ts.lib.caradapter.body.OnBodyChangedListener;

/**
 * DL5 body-power listener. Subscribes directly to CarBodyManager and forwards
 * power level changes to the bodywork controller.
 */
public final class TalbevoDl5BodyPowerListener implements OnBodyChangedListener {

    private static final String TAG = "NovaDl5BodyPower";

    public final Context         context;
    /** Expected to be a BodyworkListener; its controller is read on every power event. */
    public final TelemetryListener sink;
    public CarAdapterManager     carAdapter;
    public CarBodyManager        bodyManager;
    /**
     * Set only after subscribing succeeds; detach does nothing while it is false and no adapter
     * was connected.
     */
    public boolean               attached = false;

    public TalbevoDl5BodyPowerListener(Context context, TelemetryListener sink) {
        this.context = context.getApplicationContext();
        this.sink    = sink;
    }

    /**
     * Single-attempt attach.
     *
     * @return true once subscribed to body callbacks.
     */
    public boolean attach() {
        // Makes exactly one attempt; every failure is logged and returns false instead of
        // throwing.
        try {
            CarAdapterManager as = CarAdapterManager.getInstance(context);
            if (as == null) {
                Logger.warn(TAG, "dp0");
                return false;
            }
            this.carAdapter = as;
            // connect is called before the body manager is requested by the "body" key.
            as.connect();
            Object bodyObj = as.getCarAdapterManager("body");
            if (!(bodyObj instanceof CarBodyManager)) {
                Logger.warn(TAG, "dp1");
                return false;
            }
            this.bodyManager = (CarBodyManager) bodyObj;
            bodyManager.subscribeCarBodyCallback(this);
            // Set only after subscribeCarBodyCallback returns without throwing.
            attached = true;
            Logger.info(TAG, "DL5 direct body power listener attached");
            return true;
        } catch (Exception e) {
            Logger.warn(TAG, "attach failed", e);
            return false;
        }
    }

    public void detach() {
        // A failed attach may have connected the adapter already; that connection is released too.
        if (!attached && carAdapter == null) return;
        // Cleared first; carAdapter ends up null below, so a repeated call returns early even if a
        // teardown step fails.
        attached = false;
        if (bodyManager != null) {
            // Unsubscribe runs before disconnect; each step catches its own failure, so the other
            // still runs and both fields end up null.
            try {
                bodyManager.unsubscribeBodyCallback(this);
                Logger.info(TAG, "DL5 direct body power listener unsubscribed");
            } catch (Exception e) {
                Logger.warn(TAG, "unsubscribeBodyCallback failed", e);
            }
            bodyManager = null;
        }
        if (carAdapter != null) {
            try { carAdapter.disconnect(); Logger.info(TAG, "dp2"); }
            catch (Exception e) { Logger.warn(TAG, "disconnect failed", e); }
            carAdapter = null;
        }
    }

    @Override
    public void onBinderStateChanged(boolean connected) {
        Logger.info(TAG, "onBinderStateChanged: connected=" + connected);
    }

    @Override
    public void onBodyChanged(int stateType, int paramID, CarBodyPacket packet) {
        // Null packets are dropped without reaching the controller.
        if (packet == null) return;
        try {
            final int level = packet.getmPowerLevel();
            // Any exception here, including a failed cast of sink, is caught and logged under the
            // getmPowerLevel message.
            TalbevoBodyworkBridge c = ((BodyworkListener) sink).controller;
            Logger.debug("NovaBodywork", "onPowerLevelChanged (dl5_direct) level=" + level);
            c.emitPowerLevel(level, "dl5_direct");
        } catch (Exception e) {
            Logger.warn(TAG, "getmPowerLevel failed: " + e.getMessage());
        }
    }
}
