package app.obrilix;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.SystemClock;

import app.vision.Logger;

/**
 * Listener for one provider of a {@link LocationBridge} subscription. Every fix goes to the sink.
 * A gps fix also feeds the watchdog (fixReceived, lastFixTime, lastRealtime) and ends the network
 * bootstrap, which the watchdog re-arms when gps falls silent.
 */
public final class ProviderListener implements LocationListener {
    public final LocationBridge bridge;
    public final boolean isNetwork;

    public ProviderListener(LocationBridge bridge, boolean isNetwork) {
        this.bridge = bridge;
        this.isNetwork = isNetwork;
    }

    @Override
    public final void onLocationChanged(Location location) {
        if (!isNetwork) {
            bridge.fixReceived = true;
            bridge.lastFixTime = location.getTime();
            bridge.lastRealtime = SystemClock.elapsedRealtime();
            final ProviderListener network = bridge.networkListener;
            if (network != null) {
                bridge.networkListener = null;
                try {
                    ((LocationManager) bridge.appContext.getSystemService(Context.LOCATION_SERVICE))
                            .removeUpdates(network);
                } catch (Exception ex) {
                    Logger.warn("TalbevoLocation", "removeUpdates(network)", ex);
                }
            }
        }
        bridge.sendLocation(location, false);
    }
}
