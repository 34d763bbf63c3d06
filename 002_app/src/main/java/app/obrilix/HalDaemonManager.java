package app.obrilix;

/** Holder of the HAL daemon's client; [vehicle] brings its start and connect. */
public final class HalDaemonManager {
    public static HalDaemonManager instance;

    private HalDaemonManager() {
    }
}
