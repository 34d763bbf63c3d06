package app.tasks;

import java.util.Map;

/**
 * The adb target of a {@code talbevo_adb_grant} call: the adbd host and TCP port, read from the
 * call's {@code adbHost} / {@code adbPort} arguments, 127.0.0.1:5555 (the device's own adbd)
 * when they are absent.
 */
public final class GrantRequest {
    public final String host;
    public final int port;

    public GrantRequest(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static GrantRequest parse(Object arguments) {
        Object host = null;
        Object port = null;
        if (arguments instanceof Map) {
            host = ((Map<?, ?>) arguments).get("adbHost");
            port = ((Map<?, ?>) arguments).get("adbPort");
        }
        return new GrantRequest(host instanceof String && !((String) host).isEmpty() ? (String) host : "127.0.0.1",
                port instanceof Number ? ((Number) port).intValue() : 5555);
    }
}
