package talbevo.cluster;

import android.hardware.bydauto.speed.AbsBYDAutoSpeedListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class SpeedListener extends AbsBYDAutoSpeedListener {
    public final HalEventDispatcher hub;
    public SpeedListener(HalEventDispatcher hub) { this.hub = hub; }

    @Override public void onSpeedChanged(double value) { try { JSONObject d = new JSONObject(); d.put("value", value); hub.dispatch("speed.onSpeedChanged", d, true); } catch (JSONException ignored) {} }
    @Override public void onAccelerateDeepnessChanged(int value) { try { JSONObject d = new JSONObject(); d.put("value", value); hub.dispatch("speed.onAccelerateDeepnessChanged", d, true); } catch (JSONException ignored) {} }
    @Override public void onBrakeDeepnessChanged(int value) { try { JSONObject d = new JSONObject(); d.put("value", value); hub.dispatch("speed.onBrakeDeepnessChanged", d, true); } catch (JSONException ignored) {} }
}
