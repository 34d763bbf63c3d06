/*
 * Runs one RPC for a client on a worker. If the client has a readiness flag that is false, it
 * replies with a "hal not ready" error. Otherwise it invokes the method on the named device and
 * sends a result envelope, or an error envelope if anything is thrown. Replies carry the request
 * id.
 */
package talbevo.cluster;

import org.json.JSONException;
import org.json.JSONObject;

public final class RpcCallTask implements Runnable {
        public final ClientConnection client;
        public final String id;
        public final String device;
        public final String method;
        public final JSONObject args;
        public RpcCallTask(ClientConnection client, String id, String device,
                               String method, JSONObject args) {
            this.client = client;
            this.id = id;
            this.device = device;
            this.method = method;
            this.args = args;
        }

        @Override public void run() {
            // A client without a readiness flag is treated as ready.
            boolean ready = client.ready == null || client.ready.get();
            if (!ready) {
                try {
                    client.send(ClientConnection.errorEnvelope(id, new IllegalStateException("hal not ready")));
                } catch (JSONException ignored) { }
                return;
            }
            try {
                Object result = client.service.invokeOnDevice(device, method, args);
                client.send(ClientConnection.resultEnvelope(id, result));
            } catch (Throwable t) {
                DaemonLog.warnWithError("HalApiTcpServer", "RPC " + device + "." + method, t);
                try {
                    client.send(ClientConnection.errorEnvelope(id, t));
                } catch (JSONException e) {
                    DaemonLog.warnWithError("HalApiTcpServer", "RPC error envelope failed", e);
                }
            }
        }
    }
