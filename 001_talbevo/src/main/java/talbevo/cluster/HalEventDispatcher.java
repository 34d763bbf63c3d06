/*
 * Fans HAL events out to the clients subscribed to each topic and keeps sticky payloads so that
 * later subscribers receive them. dispatch and subscribe change the shared maps under the instance
 * lock, copy what they need, then send outside it, so a slow client send never holds the lock.
 * unsubscribe and removeClient only take clients out of the sets.
 */
package talbevo.cluster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HAL event hub: sends each event as {@code {"type":"event","topic","data"}} to the clients
 * subscribed to its topic. A sticky payload is kept (one per "area" of the topic) and replayed to a
 * client that subscribes later, so the snapshots primed at start reach every client.
 */
public final class HalEventDispatcher {
    public final Map<String, Set<ClientConnection>> subscribers = new HashMap<>();
    public final Map<String, Map<Object, JSONObject>> lastPayloads = new HashMap<>();

    /**
     * Sticky data is stored even when nobody is subscribed yet, which is what lets a later
     * subscribe replay it.
     */
    public void dispatch(String topic, JSONObject data, boolean sticky) {
        List<ClientConnection> targets;
        synchronized (this) {
            if (sticky) {
                Map<Object, JSONObject> byArea = lastPayloads.get(topic);
                if (byArea == null) lastPayloads.put(topic, byArea = new LinkedHashMap<>());
                // The slot key is the area as text. A payload with no area makes opt return null,
                // and String.valueOf turns that into "null", so every area-less payload of a topic
                // overwrites one shared slot. Areas 3 and "3" also share a slot.
                byArea.put(String.valueOf(data.opt("area")), data);
            }
            Set<ClientConnection> s = subscribers.get(topic);
            if (s == null || s.isEmpty()) return;
            // The set is copied so the sends below run without the lock while other threads change
            // subscriptions.
            targets = new ArrayList<>(s);
        }
        JSONObject frame = eventFrame(topic, data);
        for (ClientConnection c : targets) c.send(frame);
    }

    public void publish(String topic, JSONObject data) {
        dispatch(topic, data, true);
    }

    public void subscribe(ClientConnection conn, JSONArray topics) throws JSONException {
        List<JSONObject> replay = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < topics.length(); i++) {
                String topic = topics.getString(i);
                Set<ClientConnection> s = subscribers.get(topic);
                if (s == null) subscribers.put(topic, s = new HashSet<>());
                s.add(conn);
                Map<Object, JSONObject> byArea = lastPayloads.get(topic);
                if (byArea != null) {
                    // The stored areas are replayed in LinkedHashMap insertion order, and an area
                    // that is stored again keeps its first position.
                    for (JSONObject data : byArea.values()) replay.add(eventFrame(topic, data));
                }
            }
        }
        for (JSONObject frame : replay) conn.send(frame);
    }

    public synchronized void unsubscribe(ClientConnection conn, JSONArray topics) throws JSONException {
        for (int i = 0; i < topics.length(); i++) {
            Set<ClientConnection> s = subscribers.get(topics.getString(i));
            if (s != null) s.remove(conn);
        }
    }

    public synchronized void removeClient(ClientConnection conn) {
        // Emptied sets stay in the map, and dispatch treats them the same as having no
        // subscribers.
        for (Set<ClientConnection> s : subscribers.values()) s.remove(conn);
    }

    public static JSONObject eventFrame(String topic, JSONObject data) {
        JSONObject frame = new JSONObject();
        try {
            frame.put("type", "event");
            frame.put("topic", topic);
            frame.put("data", data);
        } catch (JSONException e) {
            // On failure the warning is logged and the frame is returned with whichever keys were
            // already put.
            DaemonLog.warnWithError("HalEventDispatcher", "event frame " + topic, e);
        }
        return frame;
    }
}
