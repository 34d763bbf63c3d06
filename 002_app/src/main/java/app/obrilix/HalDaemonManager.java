package app.obrilix;

import java.util.HashMap;

import app.vision.HalApiClient;
import app.vision.Logger;

/**
 * Owns the app's one client of the HAL daemon (127.0.0.1:19322): the channels read {@link #halClient}, and
 * talbevo_hal_api_service (ChannelDispatcher kind 4) starts, stops and reports it.
 */
public final class HalDaemonManager {
    public static final Object lock = new Object();
    public static final HalDaemonManager instance = new HalDaemonManager();
    /** Null until started and after a stop; the overlay service also clears it when it goes. */
    public static volatile HalApiClient halClient;

    private HalDaemonManager() {}

    /** Creates the client on first use and arms its connect loop unless it runs (or re-arms one that gave up). */
    public static HalApiClient start() {
        synchronized (lock) {
            HalApiClient client = halClient;
            if (client == null) halClient = client = new HalApiClient();
            if (!client.running) {
                Logger.info("TalbevoHalApiSvc", "connect() to 127.0.0.1:" + client.port);
                client.connect();
            }
            return client;
        }
    }

    /** Stops the reconnect loop and drops the client; pending calls fail with "disconnected". */
    public static void stop() {
        HalApiClient client;
        synchronized (lock) {
            client = halClient;
            halClient = null;
        }
        if (client != null) client.stopReconnectLoop();
    }

    /** {running, connected, port}: running while the client tries to stay connected. */
    public static HashMap<String, Object> status() {
        HalApiClient client = halClient;
        HashMap<String, Object> map = new HashMap<>();
        map.put("running", client != null && client.running);
        map.put("connected", client != null && client.isSocketConnected());
        map.put("port", client != null ? client.port : 19322);
        return map;
    }
}
