/*
 * Runs one of three background jobs chosen by kind, casting target to the type that kind needs.
 * Kind 1 must therefore be given a HalDeviceRegistry, and any kind other than 0 or 1 an
 * ApiTcpServer. Kind 0 only reposts itself as kind 1 on the main looper, so the re-prime it leads
 * to runs on the main thread.
 */
package talbevo.cluster;

import android.os.Handler;
import android.os.Looper;

/**
 * Kind 0 posts a snapshot re-prime to the main thread, kind 1 re-primes the
 * device snapshots, any other kind runs the server's accept loop.
 */
public final class DaemonTask implements Runnable {
    public final int kind;
    public final Object target;

    public DaemonTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // The target passes through unchanged; the cast happens later, on the main thread.
                new Handler(Looper.getMainLooper()).post(new DaemonTask(target, 1));
                break;
            case 1:
                {
                    HalDeviceRegistry registry = (HalDeviceRegistry) target;
                    DaemonLog.info("HalDeviceRegistry",
                        "bodywork power ON: re-priming snapshots");
                    registry.primeInitialSnapshots();
                }
                break;
            default:
                {
                    ApiTcpServer server = (ApiTcpServer) target;
                    try {
                        server.acceptLoop();
                    } catch (Throwable e) {
                        // Catching Throwable keeps any error from the accept loop from reaching
                        // the thread's uncaught-exception handler; it is logged instead.
                        DaemonLog.warnWithError("HalApiTcpServer", "accept loop terminated", e);
                    }
                    break;
                }
        }
    }
}
