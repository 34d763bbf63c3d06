package talbevo.cluster;

import android.hardware.bydauto.statistic.AbsBYDAutoStatisticListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatisticListener extends AbsBYDAutoStatisticListener {
    public final HalEventDispatcher hub;
    public StatisticListener(HalEventDispatcher hub) { this.hub = hub; }

    @Override public void onElecPercentageChanged(double value) { try { JSONObject d = new JSONObject(); d.put("value", value); hub.dispatch("statistic.onElecPercentageChanged", d, true); } catch (JSONException ignored) {} }
    @Override public void onFuelPercentageChanged(int value) { try { JSONObject d = new JSONObject(); d.put("value", value); hub.dispatch("statistic.onFuelPercentageChanged", d, true); } catch (JSONException ignored) {} }
    @Override public void onTotalMileageValueChanged(int value) { try { JSONObject d = new JSONObject(); d.put("value", value); hub.dispatch("statistic.onTotalMileageValueChanged", d, true); } catch (JSONException ignored) {} }
    @Override public void onElecDrivingRangeChanged(int value) { try { JSONObject d = new JSONObject(); d.put("value", value); hub.dispatch("statistic.onElecDrivingRangeChanged", d, true); } catch (JSONException ignored) {} }
    @Override public void onFuelDrivingRangeChanged(int value) { try { JSONObject d = new JSONObject(); d.put("value", value); hub.dispatch("statistic.onFuelDrivingRangeChanged", d, true); } catch (JSONException ignored) {} }
}
