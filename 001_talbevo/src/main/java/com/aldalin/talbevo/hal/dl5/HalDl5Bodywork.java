/*
 * Exposes bodywork RPCs through one static invoke that maps a method name to a handler calling the
 * body manager from the supplied client. Each handler returns a JSONObject. Failures are reported
 * in-band as {"error": code, "message": text} with codes bad_args, not_available or invoke_failed,
 * while an unknown method name throws. Most handlers follow the same order: check that the
 * required keys exist, fetch the manager (null gives not_available), call it, and turn any
 * exception into invoke_failed. No state is kept; the manager is fetched again on every call.
 */
package com.aldalin.talbevo.hal.dl5;

import talbevo.cluster.DaemonLog;

import com.aldalin.talbevo.hal.HalCarAdapterClient;
import com.ts.lib.caradapter.body.CarBodyManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * bodywork.* RPCs backed by {@link CarBodyManager}.
 *
 * <p>{@code setSunshadeState}, {@code setMoonRoofState} and
 * {@code setRoofPanelPercent} report {@code not_available};
 * {@code setDoorState} only reads back the current door state.
 */
public final class HalDl5Bodywork {

    private static final String TAG = "HalDl5Bodywork";

    /**
     * Not instantiable; everything goes through the static invoke.
     */
    private HalDl5Bodywork() {}

    public static Object invoke(HalCarAdapterClient client, String method, JSONObject args) {
        // Null args become an empty object, so handlers that need keys report bad_args instead of
        // failing on a null reference.
        JSONObject params = (args != null) ? args : new JSONObject();
        // Switching on a null String throws NullPointerException, so method must be non-null.
        switch (method) {
            case "probe":               return rpcProbe(client);
            case "getDoorState":        return rpcGetDoorState(client, params);
            case "getMoonRoofConfig":   return rpcGetMoonRoofConfig(client);
            case "getWindowOpenPercent":return rpcGetWindowOpenPercent(client, params);

            case "setDoorState":          return rpcSetDoorState(client, params);
            case "setWindowCtrlState":    return rpcSetWindowCtrlState(client, params);
            case "setWindowTargetPercent":return rpcSetWindowTargetPercent(client, params);
            case "setRoofPanelPercent":   return rpcSetRoofPanelPercent(client, params);
            case "setSunshadeState":      return rpcSetSunshadeState(client, params);
            case "setMoonRoofState":      return rpcSetMoonRoofState(client, params);
            case "setAllWindowState":     return rpcSetAllWindowState(client, params);

            default:
                // Unknown names throw rather than returning error JSON, so the caller has to
                // handle this exception separately from in-band errors.
                throw new IllegalArgumentException("unknown dl5 bodywork rpc: " + method);
        }
    }

    // ─── bodywork.probe ──────────────────────────────────────────

    private static JSONObject rpcProbe(HalCarAdapterClient client) {
        // Probe uses its own result shape: an "error" key with no "message" when the manager is
        // missing. On success it sets bodyworkApiAvailable and the power level as a string. If
        // getPowerLevel throws, it sets only getPowerLevel_error, with the exception class and
        // message.
        JSONObject out = new JSONObject();
        CarBodyManager mgr = client.getBodyManager();
        if (mgr == null) {
            safePut(out, "error", "CarBodyManager not available");
            return out;
        }
        try {
            int level = mgr.getPowerLevel();
            safePut(out, "bodyworkApiAvailable", Boolean.TRUE);
            safePut(out, "getPowerLevel", String.valueOf(level));
        } catch (Exception e) {
            safePut(out, "getPowerLevel_error",
                e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return out;
    }

    // ─── getDoorState — area 1..6 ────────────────────────────────

    private static JSONObject rpcGetDoorState(HalCarAdapterClient client, JSONObject args) {
        // has() checks that the key exists; optInt then maps a non-numeric value to -1, which
        // falls to the default case and returns bad_args.
        if (!args.has("area")) return jsonError("bad_args", "area is required");
        int area = args.optInt("area", -1);
        CarBodyManager mgr = client.getBodyManager();
        if (mgr == null) return jsonError("not_available", "CarBodyManager not available");
        try {
            int state;
            switch (area) {
                case 1: state = mgr.getDoorStateLeftFront();  break;
                case 2: state = mgr.getDoorStateRightFront(); break;
                case 3: state = mgr.getDoorStateLeftRear();   break;
                case 4: state = mgr.getDoorStateRightRear();  break;
                case 5: state = mgr.getDoorStateHood();       break;
                case 6: state = mgr.getDoorStateLuggage();    break;
                // This return sits inside the try but throws nothing, so an out-of-range area
                // yields bad_args, never invoke_failed.
                default: return jsonError("bad_args",
                             "area must be 1..6 (1..4=doors, 5=hood, 6=luggage)");
            }
            DaemonLog.info(TAG, "getDoorState area=" + area + " -> " + state);
            JSONObject out = new JSONObject();
            safePut(out, "state", state);
            return out;
        } catch (Exception e) {
            DaemonLog.warnWithError(TAG, "getDoorState area=" + area, e);
            return jsonError("invoke_failed", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    // ─── getMoonRoofConfig ───────────────────────────────────────

    private static JSONObject rpcGetMoonRoofConfig(HalCarAdapterClient client) {
        CarBodyManager mgr = client.getBodyManager();
        if (mgr == null) return jsonError("not_available", "CarBodyManager not available");
        try {
            int config = mgr.getMoonRoofConfig();
            JSONObject out = new JSONObject();
            safePut(out, "config", config);
            return out;
        } catch (Exception e) {
            DaemonLog.warnWithError(TAG, "getMoonRoofConfig", e);
            return jsonError("invoke_failed", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    // ─── getWindowOpenPercent — area 1..5 ────────────────────────

    private static JSONObject rpcGetWindowOpenPercent(HalCarAdapterClient client, JSONObject args) {
        // This getter accepts area 5 for the panel, unlike rpcSetWindowTargetPercent, which only
        // takes 1..4.
        if (!args.has("area")) return jsonError("bad_args", "area is required");
        int area = args.optInt("area", -1);
        CarBodyManager mgr = client.getBodyManager();
        if (mgr == null) return jsonError("not_available", "CarBodyManager not available");
        try {
            int percent;
            switch (area) {
                case 1: percent = mgr.getWindowOpenPercentLeftFront();  break;
                case 2: percent = mgr.getWindowOpenPercentRightFront(); break;
                case 3: percent = mgr.getWindowOpenPercentLeftRear();   break;
                case 4: percent = mgr.getWindowOpenPercentRightRear();  break;
                case 5: percent = mgr.getWindowOpenPercentPanel();      break;
                default: return jsonError("bad_args",
                             "area must be 1..5 (1=LF..4=RR, 5=panel)");
            }
            JSONObject out = new JSONObject();
            safePut(out, "percent", percent);
            return out;
        } catch (Exception e) {
            DaemonLog.warnWithError(TAG, "getWindowOpenPercent area=" + area, e);
            return jsonError("invoke_failed", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    // ─── setDoorState — area, state ──────────────────────────────
    //
    // No door write is performed; the current door state is read back
    // and returned instead.

    private static JSONObject rpcSetDoorState(HalCarAdapterClient client, JSONObject args) {
        if (!args.has("area") || !args.has("state")) {
            return jsonError("bad_args", "area and state are required");
        }
        // The requested state is only logged. The area goes straight to getDoorState(int) with no
        // 1..6 check, unlike the getDoorState RPC.
        int area = args.optInt("area", -1);
        int state = args.optInt("state", -1);
        CarBodyManager mgr = client.getBodyManager();
        if (mgr == null) return jsonError("not_available", "CarBodyManager not available");
        try {
            int current = mgr.getDoorState(area);
            DaemonLog.info(TAG, "setDoorState area=" + area + " state=" + state
                + " (current=" + current + ") — DL5 door control needs validation on device");
            JSONObject out = new JSONObject();
            safePut(out, "state", current);
            // The "method" tag tells callers which code path produced the response; "state" holds
            // the value read back, not the requested one.
            safePut(out, "method", "dl5_door_state_read_only");
            safePut(out, "note", "DL5 door control mechanism needs device validation");
            return out;
        } catch (Exception e) {
            DaemonLog.warnWithError(TAG, "setDoorState area=" + area, e);
            return jsonError("invoke_failed", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    // ─── setAllWindowState — lf, rf, lr, rr ──────────────────────

    private static JSONObject rpcSetAllWindowState(HalCarAdapterClient client, JSONObject args) {
        if (!args.has("lf") || !args.has("rf") || !args.has("lr") || !args.has("rr")) {
            return jsonError("bad_args", "lf, rf, lr, rr are all required");
        }
        // optInt without a default returns 0 for a present but non-numeric value, so such a value
        // is sent to the manager as 0, not rejected.
        int lf = args.optInt("lf");
        int rf = args.optInt("rf");
        int lr = args.optInt("lr");
        int rr = args.optInt("rr");
        CarBodyManager mgr = client.getBodyManager();
        if (mgr == null) return jsonError("not_available", "CarBodyManager not available");
        try {
            // area 1=LF, 2=RF, 3=LR, 4=RR
            int rLf = mgr.setWindowControlState(1, lf);
            int rRf = mgr.setWindowControlState(2, rf);
            int rLr = mgr.setWindowControlState(3, lr);
            int rRr = mgr.setWindowControlState(4, rr);
            DaemonLog.info(TAG, "setAllWindowState lf=" + lf + "(" + rLf + ") rf=" + rf
                + "(" + rRf + ") lr=" + lr + "(" + rLr + ") rr=" + rr + "(" + rRr + ")");
            JSONObject out = new JSONObject();
            // Only the left-front result code is returned; the other three codes appear only in
            // the log line above.
            safePut(out, "resultCode", rLf);
            safePut(out, "method", "dl5_all_window_state");
            return out;
        } catch (Exception e) {
            DaemonLog.warnWithError(TAG, "setAllWindowState", e);
            return jsonError("invoke_failed", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    // ─── setSunshadeState ────────────────────────────────────────

    private static JSONObject rpcSetSunshadeState(HalCarAdapterClient client, JSONObject args) {
        // The args are ignored; the response is always the same not_available error.
        return jsonError("not_available",
            "DL5 sunshade control mechanism needs device validation");
    }

    // ─── setMoonRoofState ────────────────────────────────────────

    private static JSONObject rpcSetMoonRoofState(HalCarAdapterClient client, JSONObject args) {
        return jsonError("not_available",
            "DL5 moon roof control mechanism needs device validation");
    }

    // ─── setWindowCtrlState — area, state ────────────────────────

    private static JSONObject rpcSetWindowCtrlState(HalCarAdapterClient client, JSONObject args) {
        if (!args.has("area") || !args.has("state")) {
            return jsonError("bad_args", "area and state are required");
        }
        int area = args.optInt("area", -1);
        int state = args.optInt("state", -1);
        CarBodyManager mgr = client.getBodyManager();
        if (mgr == null) return jsonError("not_available", "CarBodyManager not available");
        try {
            // Area and state are passed through without a range check; a non-numeric value reaches
            // the manager as -1 from optInt.
            int rc = mgr.setWindowControlState(area, state);
            DaemonLog.info(TAG, "setWindowControlState area=" + area
                + " state=" + state + " -> " + rc);
            JSONObject out = new JSONObject();
            safePut(out, "resultCode", rc);
            safePut(out, "method", "dl5_ctrl_state");
            return out;
        } catch (Exception e) {
            DaemonLog.warnWithError(TAG, "setWindowCtrlState area=" + area, e);
            return jsonError("invoke_failed", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    // ─── setWindowTargetPercent — area (1-4), percent ────────────
    //
    // DL5 CarBodyManager exposes setWindowOpenPercent{X}(int) per
    // position (LeftFront=1, RightFront=2, LeftRear=3, RightRear=4).

    private static JSONObject rpcSetWindowTargetPercent(HalCarAdapterClient client, JSONObject args) {
        if (!args.has("area") || !args.has("percent")) {
            return jsonError("bad_args", "area and percent are required");
        }
        int area = args.optInt("area", -1);
        int percent = args.optInt("percent", -1);
        // Percent is validated before the manager lookup, so 150 or a non-numeric value (read as
        // -1) returns bad_args even when the manager is missing.
        if (percent < 0 || percent > 100) {
            return jsonError("bad_args", "percent must be 0..100");
        }
        CarBodyManager mgr = client.getBodyManager();
        if (mgr == null) return jsonError("not_available", "CarBodyManager not available");
        try {
            int rc;
            // Area is validated only after the manager lookup, so a bad area with no manager
            // reports not_available, not bad_args.
            switch (area) {
                case 1: rc = mgr.setWindowOpenPercentLeftFront(percent); break;
                case 2: rc = mgr.setWindowOpenPercentRightFront(percent); break;
                case 3: rc = mgr.setWindowOpenPercentLeftRear(percent); break;
                case 4: rc = mgr.setWindowOpenPercentRightRear(percent); break;
                default: return jsonError("bad_args", "area must be 1..4 (LF=1, RF=2, LR=3, RR=4)");
            }
            DaemonLog.info(TAG, "setWindowTargetPercent area=" + area
                + " percent=" + percent + " -> " + rc);
            JSONObject out = new JSONObject();
            safePut(out, "resultCode", rc);
            safePut(out, "method", "dl5_set_window_open_percent");
            return out;
        } catch (Exception e) {
            DaemonLog.warnWithError(TAG, "setWindowTargetPercent area=" + area, e);
            return jsonError("invoke_failed", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    // ─── setRoofPanelPercent — not available ─────────────────────

    private static JSONObject rpcSetRoofPanelPercent(HalCarAdapterClient client, JSONObject args) {
        // Always not_available, whatever the args.
        return jsonError("not_available",
            "DL5 roof panel percentage control not available");
    }

    // ─── helpers ─────────────────────────────────────────────────

    private static JSONObject jsonError(String code, String msg) {
        // A JSONException here is only logged, so the object may be returned without one or both
        // keys.
        JSONObject o = new JSONObject();
        try { o.put("error", code); o.put("message", msg); }
        catch (JSONException e) { DaemonLog.warn(TAG, "jsonError construction failed for: " + code); }
        return o;
    }

    /**
     * Turns the checked JSONException into an unchecked one. Inside a handler's try block, catch
     * (Exception) turns it into invoke_failed. In rpcProbe's calls outside a try, it propagates
     * out of invoke.
     */
    private static void safePut(JSONObject o, String k, Object v) {
        try { o.put(k, v); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }
}
