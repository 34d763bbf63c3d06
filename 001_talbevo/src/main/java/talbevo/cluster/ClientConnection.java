/*
 * Serves one TCP client on its own reader loop. Each JSON message from BodyworkRpc.readJsonMessage
 * is routed by its "type" field to a seed handshake, an RPC call, or a subscribe or unsubscribe on
 * the shared event dispatcher. Calls other than the sys ping are posted as RpcCallTask objects to
 * ApiTcpServer's main handler. Replies and events leave through send, which frames each envelope
 * as a 4-byte length plus UTF-8 JSON under writeLock. The open flag is shared by the reader loop,
 * send and disconnect; clearing it stops further writes and ends reading after the current
 * message.
 */
package talbevo.cluster;

import android.util.Base64;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClientConnection implements Runnable {
        public final Socket socket;
        public final DataInputStream in;
        public final DataOutputStream out;
        public final HalDeviceRegistry service;
        public final HalEventDispatcher hub;
        public final AtomicBoolean ready;
        /**
         * Serializes whole frames, so the length and body from concurrent senders never interleave
         * on the stream.
         */
        public final Object writeLock = new Object();
        public volatile boolean open = true;
        // Inbound handshake delivers the client's seed via this callback.
        public final SeedHandler seedHandler;
        /**
         * The stream wrappers are built here, so an I/O error getting the socket streams is thrown
         * from the constructor before run can start.
         */
        public ClientConnection(Socket s, HalDeviceRegistry service, HalEventDispatcher hub, AtomicBoolean ready, SeedHandler seedHandler) throws IOException {
            this.socket = s;
            this.in = new DataInputStream(s.getInputStream());
            this.out = new DataOutputStream(s.getOutputStream());
            this.service = service;
            this.hub = hub;
            this.ready = ready;
            this.seedHandler = seedHandler;
        }

        /**
         * The error text is the simple class name plus ": message" only when the message is
         * non-empty: an IllegalStateException with "busy" gives "IllegalStateException: busy", and
         * one with a null message gives just "IllegalStateException".
         */
        public static JSONObject errorEnvelope(String id, Throwable t) throws JSONException {
            JSONObject envelope = new JSONObject();
            envelope.put("type", "error");
            envelope.put("id", id);
            String message = t.getMessage();
            envelope.put("error", t.getClass().getSimpleName()
                    + (message != null && !message.isEmpty() ? ": " + message : ""));
            return envelope;
        }

        public static JSONObject resultEnvelope(String id, Object value) throws JSONException {
            JSONObject envelope = new JSONObject();
            envelope.put("type", "result");
            envelope.put("id", id);
            // A null result becomes JSONObject.NULL so the value key is still present, since
            // org.json drops a key put with plain null.
            if (value == null) {
                envelope.put("value", JSONObject.NULL);
            } else if (value instanceof int[]) {
                // An int array is turned by the JSONArray array constructor into a list of
                // numbers.
                envelope.put("value", new JSONArray(value));
            } else if (value instanceof JSONObject || value instanceof JSONArray) {
                envelope.put("value", value);
            } else if (value instanceof Boolean || value instanceof Integer || value instanceof Long
                    || value instanceof Double || value instanceof String) {
                envelope.put("value", value);
            } else if (value instanceof Number) {
                // Other numeric types are sent as doubles.
                envelope.put("value", ((Number) value).doubleValue());
            } else {
                // Anything else, such as other array types or custom objects, falls back to its
                // string form.
                envelope.put("value", String.valueOf(value));
            }
            return envelope;
        }

        @Override public void run() {
            DaemonLog.info("HalApiTcpServer", "client connected " + socket.getRemoteSocketAddress());
            try {
                // The loop ends when open is cleared or on any read error or throwable, and the
                // finally block disconnects on every one of these exits.
                while (open) {
                    JSONObject msg = BodyworkRpc.readJsonMessage(in);
                    // Messages are handled one at a time on this thread; calls are only posted, so
                    // their execution does not hold up reading.
                    dispatchInbound(msg);
                }
            } catch (IOException e) {
                DaemonLog.debug("HalApiTcpServer", "client read end: " + e.getMessage());
            } catch (Throwable t) {
                DaemonLog.warnWithError("HalApiTcpServer", "client reader failed", t);
            } finally {
                disconnect();
            }
        }

        public void dispatchInbound(JSONObject msg) {
            try {
                String type = msg.optString("type", "");
                if ("handshake".equals(type)) {
                    // Without a handler the handshake is ignored silently; an empty seed or bad
                    // base64 is logged and dropped, and the connection stays open.
                    if (seedHandler == null) return;
                    String seedB64 = msg.optString("seed", "");
                    if (seedB64.isEmpty()) { DaemonLog.warn("HalApiTcpServer", "h0"); return; }
                    try { seedHandler.onSeed(Base64.decode(seedB64, Base64.NO_WRAP)); }
                    catch (IllegalArgumentException e) { DaemonLog.warnWithError("HalApiTcpServer", "h1", e); }
                } else if ("call".equals(type)) {
                    handleCall(msg);
                } else if ("subscribe".equals(type)) {
                    JSONArray ts = msg.optJSONArray("topics");
                    // A missing or non-array topics field is ignored and no reply is sent.
                    if (ts != null) hub.subscribe(this, ts);
                } else if ("unsubscribe".equals(type)) {
                    JSONArray ts = msg.optJSONArray("topics");
                    if (ts != null) hub.unsubscribe(this, ts);
                } else {
                    DaemonLog.warn("HalApiTcpServer", "unknown inbound type: " + type);
                }
            } catch (JSONException e) {
                DaemonLog.warnWithError("HalApiTcpServer", "dispatchInbound", e);
            }
        }

        public void handleCall(JSONObject msg) {
            String id = msg.optString("id", "");
            String device = msg.optString("device", "");
            String method = msg.optString("method", "");
            JSONObject args = msg.optJSONObject("args");
            // The ping is answered directly on the reader thread, so its reply does not wait
            // behind calls queued on the main handler.
            if ("sys".equals(device) && "ping".equals(method)) {
                try {
                    // r0 is sent only when a ready flag exists and is false, and a null flag
                    // counts as ready, so the reply is the pong text plus ":r1".
                    String readyTag = ready != null && !ready.get() ? "r0" : "r1";
                    send(ClientConnection.resultEnvelope(id, ApiTcpServer.getPong() + ":" + readyTag));
                } catch (JSONException e) {
                    DaemonLog.warnWithError("HalApiTcpServer", "ping reply envelope failed", e);
                }
                return;
            }
            // Fields go on as read: absent id, device or method become empty strings, and args may
            // be null.
            ApiTcpServer.mainHandler.post(new RpcCallTask(this, id, device, method, args));
        }

        public void send(JSONObject envelope) {
            synchronized (writeLock) {
                // Checked under the lock, so nothing is written after a failed write has closed
                // the socket.
                if (!open) return;
                try {
                    byte[] body = envelope.toString().getBytes(StandardCharsets.UTF_8);
                    // The length is the UTF-8 byte count, not the character count, so multi-byte
                    // text is framed correctly.
                    out.writeInt(body.length);
                    out.write(body);
                    out.flush();
                } catch (IOException e) {
                    DaemonLog.warnWithError("HalApiTcpServer", "write failed; closing client", e);
                    // Closing the socket makes the blocked read in run fail, and that path then
                    // calls disconnect, which removes the client from the dispatcher.
                    open = false;
                    try { socket.close(); } catch (IOException ignored) { }
                }
            }
        }

        /**
         * Clears open first so that concurrent send calls stop writing, then unregisters from the
         * dispatcher before closing the socket, ignoring close errors.
         */
        public void disconnect() {
            open = false;
            hub.removeClient(this);
            try { socket.close(); } catch (IOException ignored) { }
            DaemonLog.info("HalApiTcpServer", "client disconnected");
        }
    }
