/*
 * Keeps one loopback TCP connection on port 19322 and uses it for device calls and topic events.
 * callDevice files a PendingResult under a fresh numeric string id before sending. handleMessage
 * runs on the reader thread and routes "result" and "error" frames back to that entry by id. It
 * hands "event" frames to listeners on the main thread. connect arms the client and ConnectionTask
 * does the socket work. After a drop, scheduleReconnect posts retries on the main looper with
 * doubling delays and gives up after 12. connectionLock guards the socket and streams, pendingLock
 * guards pendingCalls, and subscriptionLock guards the two subscription collections.
 */
package app.vision;

import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bridge.DelayedEmit;
import app.obrilix.PendingResult;
import talbevo.tasks.PendingCallback;

/**
 * Client for the local HAL socket.  Device calls and event subscriptions are
 * multiplexed over a single connection.
 */
public final class HalApiClient {
    private static final String TAG = "TalbevoHalApiClient";

    /**
     * Static, so every client shares this main-looper Handler for both delayed reconnect posts and
     * event delivery.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Static single thread, so writes from all callers and all clients run one at a time in
     * submission order.
     */
    public static final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();

    public final int port;

    public final Object connectionLock = new Object();
    public final Object pendingLock = new Object();
    public final Object subscriptionLock = new Object();

    /**
     * Ids start at 1 and are used in string form as keys, so a real call id is never the empty
     * string.
     */
    public final AtomicInteger nextCallId = new AtomicInteger(1);
    /**
     * Delay before the next reconnect attempt, doubling from 2000 ms up to a 30000 ms cap.
     */
    public int retryDelayMs = 2000;
    public int reconnectAttempts = 0;

    /**
     * Cleared by stopReconnectLoop and on give-up. Every task checks it before acting.
     */
    public volatile boolean running;
    public volatile Socket socket;
    /**
     * Assigned by ConnectionTask kind 0 and nulled by closeConnection, both under connectionLock;
     * sendMessage reads a null here as not connected.
     */
    public DataOutputStream output;
    public DataInputStream input;

    public Thread readerThread;

    /**
     * Give-up hook: run when the reconnect loop exhausts its attempts.  The
     * client also latches {@link #running}{@code =false} so the retry is dropped.
     */
    public volatile Runnable giveUpCallback;

    /**
     * When non-null, a {@code {"type":"handshake","seed":<b64>}} frame is written
     * as the first message on every (re)connect.
     */
    public volatile byte[] handshakeSeed;

    /**
     * Maps call id to its waiter. A result, an error, failCall or stopReconnectLoop removes an
     * entry under pendingLock, and only the first of them gets it.
     */
    public final HashMap<String, PendingResult> pendingCalls = new HashMap<>();
    public final HashMap<String, Set<EventListener>> subscribers = new HashMap<>();
    /**
     * Topics with at least one listener; replayed to the server after every reconnect.
     */
    public final HashSet<String> subscribedTopics = new HashSet<>();

    public HalApiClient() {
        port = 19322;
    }

    public void callDevice(String device, String method, JSONObject args,
                            PendingResult pending) {
        // The entry is registered before the frame is queued, so even a fast reply finds its
        // waiter.
        String callId = String.valueOf(nextCallId.getAndIncrement());
        synchronized (pendingLock) {
            pendingCalls.put(callId, pending);
        }
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "call");
            msg.put("id", callId);
            msg.put("device", device);
            msg.put("method", method);
            msg.put("args", args);
            // False only when output is null; true means the frame was queued, so a later write
            // failure is not reported here.
            if (!sendMessage(msg)) {
                failCall(callId, "not connected");
            }
        } catch (JSONException e) {
            failCall(callId, "json: " + e.getMessage());
        }
    }

    /**
     * Arms the client: running is set, the backoff and attempt count start over, and the connect
     * runs on a thread of its own. Also re-arms a client that gave up.
     */
    public void connect() {
        running = true;
        retryDelayMs = 2000;
        reconnectAttempts = 0;
        Thread connectThread = new Thread(new ConnectionTask(this, 0), "TalbevoHalConn");
        connectThread.setDaemon(true);
        connectThread.start();
    }

    /**
     * Streams are nulled before the close, so sendMessage stops queueing at once; closing the
     * socket also makes the reader's blocked read throw and end its loop.
     */
    public void closeConnection() {
        synchronized (connectionLock) {
            output = null;
            input = null;
            Socket toClose = socket;
            socket = null;
            if (toClose != null) {
                try {
                    toClose.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * An unknown or already completed id finds nothing in the map and is ignored.
     */
    public void failCall(String id, String error) {
        PendingResult pending;
        synchronized (pendingLock) {
            pending = pendingCalls.remove(id);
        }
        if (pending != null) {
            pending.complete(error);
        }
    }

    public void stopReconnectLoop() {
        // Cleared first, so the reader's finally block, scheduleReconnect and any already-posted
        // kind-2 task all decline to reconnect.
        running = false;
        closeConnection();
        synchronized (pendingLock) {
            for (PendingResult pending : pendingCalls.values()) {
                // Every call still waiting is completed with "disconnected" rather than left
                // hanging.
                pending.complete("disconnected");
            }
            pendingCalls.clear();
        }
    }

    /**
     * A result frame without "id" throws JSONException out of here; the reader's catch-all then
     * logs it, closes the link and schedules a reconnect.
     */
    public void handleMessage(JSONObject msg) throws JSONException {
        String type = msg.optString("type", "");
        switch (type) {
            case "result": {
                String id = msg.getString("id");
                JSONObject normalized = new JSONObject();
                if (msg.has("value")) normalized.put("value", msg.get("value"));

                PendingResult pending;
                synchronized (pendingLock) {
                    pending = pendingCalls.remove(id);
                }
                if (pending != null) {
                    // Kinds 0 to 2 expect an int[1] result. For example {"value":{"value":7}} and
                    // {"value":7} both give 7, and a missing value gives Integer.MIN_VALUE.
                    switch (pending.kind) {
                        case 0:
                        case 1:
                        case 2: {
                            // Integer result, either nested as {"value":{"value":n}} or flat.
                            JSONObject inner = normalized.optJSONObject("value");
                            int[] out = (int[]) pending.result;
                            if (inner != null) {
                                out[0] = inner.optInt("value", Integer.MIN_VALUE);
                            } else {
                                out[0] = normalized.optInt("value", Integer.MIN_VALUE);
                            }
                            // Counted down only after the result is stored, so the waiter never
                            // reads an unfilled slot.
                            pending.latch.countDown();
                            break;
                        }
                        // Other kinds receive a map with ok=true, an empty error and the raw
                        // value, or null when the frame had none.
                        default: {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("ok", Boolean.TRUE);
                            map.put("error", "");
                            try {
                                if (normalized.has("value")) {
                                    map.put("value", normalized.get("value"));
                                } else {
                                    map.put("value", null);
                                }
                            } catch (Exception e) {
                                map.put("value", null);
                            }
                            ((AtomicReference<Object>) pending.result).set(map);
                            pending.latch.countDown();
                            break;
                        }
                    }
                }
                break;
            }
            case "error": {
                // A missing id becomes "", which never matches a key because call ids are numbers
                // from 1 up.
                String id = msg.optString("id", "");
                String error = msg.optString("error", "error");
                failCall(id, error);
                break;
            }
            case "event": {
                String topic = msg.getString("topic");
                JSONObject data = msg.optJSONObject("data");
                if (data == null) data = new JSONObject();

                ArrayList<EventListener> listeners;
                synchronized (subscriptionLock) {
                    Set<EventListener> set = subscribers.get(topic);
                    // Returns instead of breaking, so an event on a topic with no listeners is
                    // dropped.
                    if (set == null || set.isEmpty()) return;
                    listeners = new ArrayList<>(set);
                }

                for (EventListener listener : listeners) {
                    // Each listener gets its own copy, delivered on the main thread.
                    JSONObject copy = null;
                    try {
                        // The toString round trip gives each listener a separate object, so one
                        // listener's changes are not seen by another.
                        copy = new JSONObject(data.toString());
                    } catch (JSONException ignored) {
                        // skip this listener
                    }
                    if (copy == null) continue;
                    mainHandler.post(new PendingCallback(listener, topic, copy, 20));
                }
                break;
            }
            default:
                break;
        }
    }

    public boolean isSocketConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public void scheduleReconnect() {
        if (!running) return;
        reconnectAttempts++;
        // Calls 1 to 12 schedule retries after 2, 4, 8, 16, 30, 30 ... seconds, and the 13th call
        // gives up.
        if (reconnectAttempts > 12) {
            // Out of attempts: stop retrying and run the give-up hook.
            Logger.info(TAG, "giving up reconnect after 12 attempts; " +
                    "will re-arm on connect()");
            // Latched false so late tasks do nothing; connect() re-arms the client.
            running = false;
            Runnable cb = giveUpCallback;
            if (cb != null) {
                try {
                    cb.run();
                } catch (Throwable t) {
                    Logger.warn(TAG, "reconnect give-up callback failed", t);
                }
            }
            return;
        }
        int delay = retryDelayMs;
        // Doubles with a ceiling: 16000 becomes 30000 rather than 32000.
        retryDelayMs = Math.min(30000, retryDelayMs * 2);
        // The kind-2 task runs on the main thread but only starts a connect thread, so no socket
        // work happens there.
        mainHandler.postDelayed(new ConnectionTask(this, 2), delay);
    }

    public boolean sendMessage(JSONObject msg) {
        synchronized (connectionLock) {
            // Only a check: the write runs later on sendExecutor, and the connection may have
            // closed by then.
            if (output == null) return false;
        }
        // The write itself is handed to the single send thread.
        sendExecutor.execute(new DelayedEmit(this, 22, msg));

        return true;
    }

    public void sendSubscribe(ArrayList<String> topics) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "subscribe");
            msg.put("topics", new JSONArray(topics));
            sendMessage(msg);
        } catch (JSONException e) {
            Logger.warn(TAG, "subscribe", e);
        }
    }

    /**
     * Null or empty topics are skipped, and every other topic is sent to the server even if it
     * already had listeners.
     */
    public void subscribe(List<String> topics, EventListener listener) {
        ArrayList<String> newTopics = new ArrayList<>();
        synchronized (subscriptionLock) {
            for (String topic : topics) {
                if (topic == null || topic.isEmpty()) continue;
                newTopics.add(topic);
                Set<EventListener> set = subscribers.get(topic);
                if (set == null) {
                    set = new HashSet<>();
                    subscribers.put(topic, set);
                }
                set.add(listener);
                subscribedTopics.add(topic);
            }
        }
        if (newTopics.isEmpty()) return;
        sendSubscribe(newTopics);
    }

    /**
     * Only topics whose last listener was removed are reported to the server; topics that still
     * have listeners stay subscribed.
     */
    public void unsubscribe(List<String> topics, EventListener listener) {
        ArrayList<String> removed = new ArrayList<>();
        synchronized (subscriptionLock) {
            for (String topic : topics) {
                if (topic == null) continue;
                Set<EventListener> set = subscribers.get(topic);
                if (set == null) continue;
                set.remove(listener);
                if (set.isEmpty()) {
                    subscribers.remove(topic);
                    subscribedTopics.remove(topic);
                    removed.add(topic);
                }
            }
        }
        if (!removed.isEmpty()) {
            try {
                JSONObject msg = new JSONObject();
                msg.put("type", "unsubscribe");
                msg.put("topics", new JSONArray(removed));
                sendMessage(msg);
            } catch (JSONException e) {
                Logger.warn(TAG, "unsubscribe", e);
            }
        }
    }

}
