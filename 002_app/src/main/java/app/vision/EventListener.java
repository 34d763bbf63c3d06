/*
 * Receives an event's topic and its JSON data payload.
 */
package app.vision;

import org.json.JSONObject;

public interface EventListener {
        void onEvent(String topic, JSONObject data);
    }
