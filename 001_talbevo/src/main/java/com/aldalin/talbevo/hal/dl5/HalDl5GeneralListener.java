/*
 * Forwards each general packet as twelve statistic events, each a JSON object with a single
 * "value" key, sent through dispatch with a true flag. Only the dispatcher is held, so nothing is
 * deduplicated: every callback re-sends all twelve values. Binder changes are only logged, and
 * cluster brightness changes are dropped.
 */
package com.aldalin.talbevo.hal.dl5;

import talbevo.cluster.DaemonLog;
import talbevo.cluster.HalEventDispatcher;

import com.ts.lib.caradapter.general.GeneralPacket;
import com.ts.lib.caradapter.general.OnCarGeneralChangedListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Translates DL5's {@link GeneralPacket} callbacks into canonical HAL
 * statistic events.
 */
public final class HalDl5GeneralListener implements OnCarGeneralChangedListener {

    private static final String TAG = "HalDl5GeneralListener";

    private final HalEventDispatcher eventDispatcher;

    public HalDl5GeneralListener(HalEventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    @Override public void onCarGeneralBinderChanged(boolean isConnected) {
        DaemonLog.info(TAG, "onCarGeneralBinderChanged: connected=" + isConnected);
    }

    @Override public void onCarClusterBrightnessChanged(int value) { /* not forwarded */ }

    @Override public void onCarGeneralChanged(int deviceId, int status, GeneralPacket p) {
        // A null packet produces no events at all.
        if (p == null) return;
        emitDouble("statistic.onElecPercentageChanged", p.getElecPercentageValueR());
        emitInt("statistic.onFuelPercentageChanged", p.getFuelPercentageValueR());
        emitDouble("statistic.onDrivingTimeChanged", p.getDrivingTimeValueR());
        emitInt("statistic.onElecDrivingRangeChanged", p.getElecDrivingRangeValueR());
        emitInt("statistic.onEVMileageValueChanged", p.getEVMileageValueS());
        emitInt("statistic.onFuelDrivingRangeChanged", p.getFuelDrivingRangeValueR());
        emitInt("statistic.onKeyBatteryLevelChanged", p.getKeyBatteryLevelR());
        emitDouble("statistic.onTotalElecConChanged", p.getTotalElecConValueR());
        emitDouble("statistic.onTotalElecConPHMChanged", p.getTotalElecConPHMValueR());
        emitDouble("statistic.onTotalFuelConChanged", p.getTotalFuelConValueR());
        emitDouble("statistic.onTotalFuelConPHMChanged", p.getTotalFuelConPHMValueR());
        // The cast to int drops any fraction, so a reading of 12345.9 is sent as 12345.
        emitInt("statistic.onTotalMileageValueChanged",
                (int) p.getTotalMileageValueR());
    }

    /**
     * org.json rejects NaN and infinite doubles with a JSONException. When that happens, this
     * event is logged and skipped, and the remaining events in the packet are still sent.
     */
    private void emitDouble(String event, double value) {
        try {
            JSONObject out = new JSONObject();
            out.put("value", value);
            eventDispatcher.dispatch(event, out, true);
        } catch (JSONException e) {
            DaemonLog.warnWithError(TAG, "dispatch " + event + " failed", e);
        }
    }

    /**
     * Same shape as emitDouble, but for int values.
     */
    private void emitInt(String event, int value) {
        try {
            JSONObject out = new JSONObject();
            out.put("value", value);
            eventDispatcher.dispatch(event, out, true);
        } catch (JSONException e) {
            DaemonLog.warnWithError(TAG, "dispatch " + event + " failed", e);
        }
    }
}
