package app.bodywork;

import java.util.HashMap;

import android.hardware.bydauto.bodywork.AbsBYDAutoBodyworkListener;

import app.obrilix.BodyworkListener;
import app.obrilix.TalbevoBodyworkBridge;

/** The BYD bodywork device's listener ("abs_subclass" mode): power level, window and door changes to the bridge. */
public final class BodyworkListenerAdapter extends AbsBYDAutoBodyworkListener {
    public final BodyworkListener listener;

    public BodyworkListenerAdapter(BodyworkListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPowerLevelChanged(int level) {
        listener.controller.lastPowerLevel = level;
        listener.controller.emitPowerLevel(level, "abs_subclass");
    }

    @Override
    public void onWindowOpenPercentChanged(int area, int percent) {
        send(TalbevoBodyworkBridge.buildEventMap("onWindowOpenPercentChanged", "area", String.valueOf(area),
                "percent", String.valueOf(percent)));
    }

    @Override
    public void onDoorStateChanged(int area, int state) {
        send(TalbevoBodyworkBridge.buildEventMap("onDoorStateChanged", "area", String.valueOf(area),
                "state", String.valueOf(state)));
    }

    private void send(HashMap<String, Object> event) {
        event.put("source", "abs_subclass");
        listener.controller.sendEvent(event);
    }
}
