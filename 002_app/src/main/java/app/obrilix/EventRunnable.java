package app.obrilix;

/**
 * A PM2.5 value change for VehicleTelemetry (kind 1): the values are kept, and sent at most once a second; a
 * change inside that second is sent by the refresh task when the second is over.
 */
public final class EventRunnable implements Runnable {
    private static final long PM25_INTERVAL_MS = 1000L;

    public final VehicleTelemetry target;
    public final int inside;
    public final int outside;
    public final int kind;

    public EventRunnable(VehicleTelemetry target, int inside, int outside, int kind) {
        this.target = target;
        this.inside = inside;
        this.outside = outside;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                VehicleTelemetry vt = target;
                vt.pm25Inside = inside;
                vt.pm25Outside = outside;
                if (vt.pm25Pending) return;
                long wait = vt.lastPm25Millis + PM25_INTERVAL_MS - System.currentTimeMillis();
                if (wait <= 0) {
                    vt.emitPm25Values();
                } else {
                    vt.pm25Pending = true;
                    vt.mainHandler.postDelayed(vt.refreshTask, wait);
                }
                return;
            }
        }
    }
}
