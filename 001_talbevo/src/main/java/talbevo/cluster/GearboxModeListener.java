package talbevo.cluster;

import android.hardware.bydauto.gearbox.AbsBYDAutoGearboxListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class GearboxModeListener extends AbsBYDAutoGearboxListener {
    public final HalEventDispatcher hub;
    public GearboxModeListener(HalEventDispatcher hub) { this.hub = hub; }

    @Override public void onGearboxAutoModeTypeChanged(int level) { try { JSONObject d = new JSONObject(); d.put("level", level); hub.dispatch("gearbox.onGearboxAutoModeTypeChanged", d, true); } catch (JSONException ignored) {} }
}
