/*
 * Turns light events of types 4 and 5 into left or right turn-signal changes and posts them to the
 * blind-spot controller's handler, so the controller handles them on that handler's thread rather
 * than on the event source's.
 */
package app.obrilix;

import app.vision.EventListener;
import app.vision.Logger;

import org.json.JSONObject;

public final class TurnSignalListener implements EventListener {
    public final BlindSpotController controller;
    public final long createdAtMillis;

    public TurnSignalListener(BlindSpotController controller, long createdAtMillis) {
        this.controller = controller;
        this.createdAtMillis = createdAtMillis;
    }

    @Override
    public void onEvent(String name, JSONObject data) {
        // A missing type becomes -1 and matches neither side.
        int type = data.optInt("type", -1);
        if (type == 4 || type == 5) {
            // Any name other than light.onLightOn counts as off, and off events always pass; e.g.
            // an on event 1200 ms after creation is dropped, while one at 1500 ms is posted.
            boolean on = "light.onLightOn".equals(name);
            // "on" events arriving within 1.5 s of registration are ignored
            if (!on || System.currentTimeMillis() - createdAtMillis >= 1500L) {
                String side;
                if (type == 4) {
                    side = "left";
                } else {
                    side = "right";
                }
                Logger.info("TalbevoBlindSpot", "onTurnSignalChanged: type=" + type + " side=" + side + " on=" + on);
                // Posting moves the change onto the controller's handler thread, carrying the side
                // and on state.
                controller.handler.post(new DeferredTask(0, controller, side, on));
                return;
            }
        }
    }
}
