/*
 * Forwards each tyre-monitoring callback to the shared dispatcher as a JSON event whose topic is
 * "tyre." plus the callback name, always passing true as the third argument. Per-wheel callbacks
 * carry "area" together with "state", or with "value" for pressure readings, while whole-system
 * callbacks carry only "state". A failed JSON put drops that one event silently.
 */
package talbevo.cluster;

import android.hardware.bydauto.tyre.AbsBYDAutoTyreListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class TyreListener extends AbsBYDAutoTyreListener {
    public final HalEventDispatcher hub;
    public TyreListener(HalEventDispatcher hub) { this.hub = hub; }

    @Override public void onTyreAirLeakStateChanged(int area, int state) { try { JSONObject d = new JSONObject(); d.put("area", area); d.put("state", state); hub.dispatch("tyre.onTyreAirLeakStateChanged", d, true); } catch (JSONException ignored) {} }
    @Override public void onTyreBatteryStateChanged(int state) { try { JSONObject d = new JSONObject(); d.put("state", state); hub.dispatch("tyre.onTyreBatteryStateChanged", d, true); } catch (JSONException ignored) {} }
    @Override public void onTyrePressureStateChanged(int area, int state) { try { JSONObject d = new JSONObject(); d.put("area", area); d.put("state", state); hub.dispatch("tyre.onTyrePressureStateChanged", d, true); } catch (JSONException ignored) {} }
    /**
     * Pressure goes under "value" rather than "state", so clients read numeric readings and status
     * codes from different keys.
     */
    @Override public void onTyrePressureValueChanged(int area, int pressure) { try { JSONObject d = new JSONObject(); d.put("area", area); d.put("value", pressure); hub.dispatch("tyre.onTyrePressureValueChanged", d, true); } catch (JSONException ignored) {} }
    @Override public void onTyreSignalStateChanged(int area, int state) { try { JSONObject d = new JSONObject(); d.put("area", area); d.put("state", state); hub.dispatch("tyre.onTyreSignalStateChanged", d, true); } catch (JSONException ignored) {} }
    @Override public void onTyreSystemStateChanged(int state) { try { JSONObject d = new JSONObject(); d.put("state", state); hub.dispatch("tyre.onTyreSystemStateChanged", d, true); } catch (JSONException ignored) {} }
    @Override public void onTyreTemperatureStateChanged(int state) { try { JSONObject d = new JSONObject(); d.put("state", state); hub.dispatch("tyre.onTyreTemperatureStateChanged", d, true); } catch (JSONException ignored) {} }
}
