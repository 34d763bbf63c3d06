/*
 * Turns renderer callbacks into named events on the GLES vehicle bridge. onLoaded sends
 * onModelLoaded with the renderer's scene centre and bounding radius, and onError sends onError
 * with the message. kind selects a switch branch, but every kind builds the same payload. The
 * renderer is read from the bridge at call time, not captured.
 */
package app.obrilix;

import app.vision.VehicleRenderer;

import java.util.HashMap;

/** Sends vehicle renderer events (model loaded, errors) through the GLES vehicle bridge. */
    public final class VehicleEventSender {
        public final int kind;
        public final GlesVehicleBridge sink;

        public VehicleEventSender(GlesVehicleBridge glesVehicleBridge, int kind) {
            this.kind = kind;
            this.sink = glesVehicleBridge;
        }

        public final void onLoaded() {
            // Kind 0 matches an empty case and falls out of the switch to the code below. Every
            // other kind takes default, and both paths are the same.
            switch (this.kind) {
                default: {
                    GlesVehicleBridge glesVehicleBridge = this.sink;
                    VehicleRenderer renderer = glesVehicleBridge.renderer;
                    HashMap<String, Object> hashMap = new HashMap<String, Object>();
                    // With no renderer, for example after init failure cleared it, the event is
                    // still sent with an empty map. With centre (0, 0.5, 0) and radius 2.0, the
                    // map holds targetX 0.0, targetY 0.5, targetZ 0.0 and sceneRadius 2.0.
                    if (renderer != null) {
                        hashMap.put("targetX", Double.valueOf(renderer.centerX));
                        hashMap.put("targetY", Double.valueOf(renderer.centerY));
                        hashMap.put("targetZ", Double.valueOf(renderer.centerZ));
                        hashMap.put("sceneRadius", Double.valueOf(renderer.boundingRadius));
                    }
                    glesVehicleBridge.sendEvent("onModelLoaded", hashMap);
                    return;
                }
                case 0: 
            }
            GlesVehicleBridge glesVehicleBridge = this.sink;
            VehicleRenderer renderer = glesVehicleBridge.renderer;
            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            if (renderer != null) {
                hashMap.put("targetX", Double.valueOf(renderer.centerX));
                hashMap.put("targetY", Double.valueOf(renderer.centerY));
                hashMap.put("targetZ", Double.valueOf(renderer.centerZ));
                hashMap.put("sceneRadius", Double.valueOf(renderer.boundingRadius));
            }
            glesVehicleBridge.sendEvent("onModelLoaded", hashMap);
        }

        public final void onError(String message) {
            switch (this.kind) {
                default: {
                    // The message goes in as given, so a null message is sent as a null value
                    // under "message".
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("message", message);
                    this.sink.sendEvent("onError", hashMap);
                    return;
                }
                case 0: 
            }
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("message", message);
            this.sink.sendEvent("onError", hashMap);
        }
    }
