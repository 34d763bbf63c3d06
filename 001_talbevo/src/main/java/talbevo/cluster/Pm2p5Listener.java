package talbevo.cluster;

import android.hardware.bydauto.pm2p5.AbsBYDAutoPM2p5Listener;

import org.json.JSONException;
import org.json.JSONObject;

public final class Pm2p5Listener extends AbsBYDAutoPM2p5Listener {
    public final HalEventDispatcher hub;
    public Pm2p5Listener(HalEventDispatcher hub) { this.hub = hub; }

    @Override public void onPM2p5LevelChanged(int insideLevel, int outsideLevel) { try { JSONObject d = new JSONObject(); d.put("insideLevel", insideLevel); d.put("outsideLevel", outsideLevel); hub.dispatch("pm2p5.onPM2p5LevelChanged", d, true); } catch (JSONException ignored) {} }
    @Override public void onPM2p5ValueChanged(int insideValue, int outsideValue) { try { JSONObject d = new JSONObject(); d.put("insideValue", insideValue); d.put("outsideValue", outsideValue); hub.dispatch("pm2p5.onPM2p5ValueChanged", d, true); } catch (JSONException ignored) {} }
}
