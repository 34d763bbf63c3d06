package car.bodywork;

import android.content.Context;

import java.util.HashMap;

import car.telemetry.CarAdapterHolder;

import com.ts.lib.caradapter.body.CarBodyManager;

/**
 * The bodywork calls of talbevo_vehicle_bodywork on a DL5 head unit (stub mode), in-process through the vendor
 * car library's CarBodyManager. Areas: 1 front left, 2 front right, 3 rear left, 4 rear right.
 */
public final class BodyworkDevice {
    private BodyworkDevice() {}

    /** The connected body manager; IllegalStateException when the car service has none. */
    public static CarBodyManager body(Context context) {
        CarAdapterHolder holder = CarAdapterHolder.getInstance(context);
        holder.connect();
        CarBodyManager body = holder.getBodyManager();
        if (body == null) throw new IllegalStateException("CarBodyManager not available");
        return body;
    }

    /** {backend:"dl5", powerLevel, moonRoofConfig}: what the DL5 body manager answers. */
    public static HashMap<String, Object> probe(Context context) {
        CarBodyManager body = body(context);
        HashMap<String, Object> map = new HashMap<>();
        map.put("backend", "dl5");
        map.put("powerLevel", body.getPowerLevel());
        map.put("moonRoofConfig", body.getMoonRoofConfig());
        return map;
    }

    public static int getWindowOpenPercent(Context context, int area) {
        CarBodyManager body = body(context);
        switch (area) {
            case 1: return body.getWindowOpenPercentLeftFront();
            case 2: return body.getWindowOpenPercentRightFront();
            case 3: return body.getWindowOpenPercentLeftRear();
            case 4: return body.getWindowOpenPercentRightRear();
            default: throw new IllegalArgumentException("area " + area);
        }
    }

    public static int setWindowCtrlState(Context context, int area, int state) {
        return body(context).setWindowControlState(area, state);
    }

    public static int setWindowTargetPercent(Context context, int area, int percent) {
        CarBodyManager body = body(context);
        switch (area) {
            case 1: return body.setWindowOpenPercentLeftFront(percent);
            case 2: return body.setWindowOpenPercentRightFront(percent);
            case 3: return body.setWindowOpenPercentLeftRear(percent);
            case 4: return body.setWindowOpenPercentRightRear(percent);
            default: throw new IllegalArgumentException("area " + area);
        }
    }

    /** Each window's control state in turn; the first non-zero answer, else 0. */
    public static int setAllWindowState(Context context, int lf, int rf, int lr, int rr) {
        CarBodyManager body = body(context);
        int[] states = {lf, rf, lr, rr};
        int rc = 0;
        for (int area = 1; area <= 4; area++) {
            int r = body.setWindowControlState(area, states[area - 1]);
            if (rc == 0) rc = r;
        }
        return rc;
    }

    public static int getDoorState(Context context, int area) {
        return body(context).getDoorState(area);
    }

    public static int getMoonRoofConfig(Context context) {
        return body(context).getMoonRoofConfig();
    }
}
