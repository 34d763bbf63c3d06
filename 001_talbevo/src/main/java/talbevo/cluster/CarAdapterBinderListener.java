/*
 * Mirrors the car-adapter binder state onto the client: connecting sets bound, and losing the
 * binder clears bound and the five cached managers so stale ones are not used, then runs the
 * client's disconnect callback if one is set.
 */
package talbevo.cluster;

import com.aldalin.talbevo.hal.HalCarAdapterClient;
import com.ts.lib.caradapter.interfaces.OnCarAdapterConnectListener;

public final class CarAdapterBinderListener implements OnCarAdapterConnectListener {
    public final HalCarAdapterClient client;

    public CarAdapterBinderListener(HalCarAdapterClient client) { this.client = client; }

    @Override
    public void onBinderStateChanged(boolean connected) {
        DaemonLog.info("HalCarAdapterClient",
            "onBinderStateChanged: connected=" + connected);
        if (connected) {
            client.bound = true;
        } else {
            // Binder lost: drop the cached managers and notify the owner.
            client.bound = false;
            client.sensorMgr = null;
            client.generalMgr = null;
            client.bodyMgr = null;
            client.hvacMgr = null;
            client.settingMgr = null;
            // Read once into a local so that a concurrent clear of the field between the check and
            // the call cannot lead to calling null.
            Runnable callback = client.onDisconnectCallback;
            if (callback != null) callback.run();
        }
    }
}
