package app.obrilix;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import talbevo.tasks.PendingCallback;
import app.cluster.BridgeWorkTask;
import app.tasks.TaskRunnable;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import app.vision.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Location bridge — last-known + live position updates from
 * {@link LocationManager}, pushed to an event sink.
 *
 * <h3>Payload</h3>
 *
 * <pre>
 *   Every emit is one position:
 *     {
 *       lat: double,
 *       lng: double,
 *       bearing: double (-1 when absent),
 *       accuracy: double (-1 when absent),
 *       speedMps: double (-1 when absent),
 *       ts: long (Location.getTime()),
 *       provider: String,
 *       isLastKnown: bool,  // true for the synchronous
 *                           // getLastKnownLocation() backfill on
 *                           // subscribe; false for a listener emission.
 *       nmeaQuality: int,   // only present when non-negative
 *     }
 *   Errors are reported with a code and a message.
 *   Lifecycle:
 *     - onListen(args, sink) → reads intervalMs (default 1000 ms), tears down
 *       any prior subscription, checks ACCESS_FINE_LOCATION, emits a
 *       synchronous "last known" backfill, then subscribes the gps and
 *       network providers and arms the 10 s gps watchdog.
 *     - onCancel() → removes the listeners and drops the sink.
 * </pre>
 *
 * Providers missing from this device are skipped. The listeners are
 * constructed fresh on each subscribe.
 */
public final class LocationBridge implements EventChannel.StreamHandler {

    public static MethodChannel.Result pendingPermissionResult;

    public final Context appContext;
    /** Activity used for the ACCESS_FINE_LOCATION check. */
    public final Activity activity;

    /**
     * Minimum time between provider updates, in ms. Reset to 1000 on
     * every subscribe unless the arguments carry a positive intervalMs.
     */
    public long intervalMs = 1000;
    public EventChannel.EventSink eventSink;

    /** First-fresh-fix latch. Reset on every subscribe. */
    public boolean fixReceived;
    /**
     * GPS watchdog, first run 10 s after subscribe, then every 10 s.
     * Cancelled on unsubscribe and replaced on resubscribe.
     */
    public TaskRunnable timeoutTask;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** GGA fix quality attached to payloads when non-negative; set to -1 in the constructor. */
    public final int nmeaQuality;

    /**
     * Detach the per-subscription listeners + handler timeout. Called
     * from onCancel() and from onListen() before re-subscribing. Defensive try/catch
     * because removeUpdates can throw; failures are only logged.
     */
    public final void unsubscribe() {
        if (timeoutTask != null) {
            mainHandler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        LocationManager lm =
                (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;
        if (gpsListener != null) {
            try {
                lm.removeUpdates(gpsListener);
            } catch (Exception ex) {
                Logger.warn("TalbevoLocation", "removeUpdates(gps)", ex);
            }
            gpsListener = null;
        }
        if (networkListener != null) {
            try {
                lm.removeUpdates(networkListener);
            } catch (Exception ex) {
                Logger.warn("TalbevoLocation", "removeUpdates(network)", ex);
            }
            networkListener = null;
        }
    }

    /**
     * Push one Location envelope to the event sink.
     *
     * @param isLastKnown true when emitted from the synchronous
     *     getLastKnownLocation() backfill in onListen() — false for
     *     fixes from a registered listener.
     */
    public final void sendLocation(final Location loc, final boolean isLastKnown) {
        HashMap<String, Object> payload = new HashMap<String, Object>();
        payload.put("lat", loc.getLatitude());
        payload.put("lng", loc.getLongitude());
        // Bearing -1 sentinel when the provider didn't fill it.
        payload.put("bearing",
                loc.hasBearing() ? (double) loc.getBearing() : -1.0);
        payload.put("accuracy",
                loc.hasAccuracy() ? (double) loc.getAccuracy() : -1.0);
        payload.put("speedMps",
                loc.hasSpeed() ? (double) loc.getSpeed() : -1.0);
        payload.put("ts", loc.getTime());
        payload.put("provider", loc.getProvider());
        payload.put("isLastKnown", isLastKnown);
        final int nq = nmeaQuality;
        if (nq >= 0) payload.put("nmeaQuality", nq);

        final EventChannel.EventSink sink = eventSink;
        if (sink == null) return;
        mainHandler.post(new PendingCallback(this, sink, payload, 14));
    }

    @Override
    public final void onCancel() {
        unsubscribe();
        eventSink = null;
    }
    public ProviderListener gpsListener;
    public ProviderListener networkListener;
    public long lastFixTime;
    /** Seeded with the subscribe time (elapsedRealtime). */
    public long lastRealtime;
    /** Subscribe time (elapsedRealtime). */
    public long startTime;

    /** Post an error code and message to the event sink. Dropped
     *  when no sink is set. */
    public final void sendError(final String code, final String message) {
        final EventChannel.EventSink sink = eventSink;
        if (sink == null) return;
        mainHandler.post(new BridgeWorkTask(this, sink, code, message, 3));
    }

    // ----------------------------------------------------------------
    // Wiring
    // ----------------------------------------------------------------

    public LocationBridge(Context context,
                          Activity activity) {
        this.nmeaQuality = -1;
        this.appContext = context.getApplicationContext();
        this.activity = activity;
    }

    public final void subscribeProvider(LocationManager lm,
                                        String provider,
                                        ProviderListener listener) {
        if (!lm.getAllProviders().contains(provider)) {
            Logger.warn("TalbevoLocation",
                    provider.concat(" not present on this device; skipping"));
            return;
        }
        // minDistance = 0f because we throttle in time, not distance.
        lm.requestLocationUpdates(
                provider, intervalMs, 0f, listener, Looper.getMainLooper());
        // A present but disabled provider stays subscribed; the log
        // says so distinctly.
        final boolean enabled = lm.isProviderEnabled(provider);
        Logger.info("TalbevoLocation",
                "Subscribed to " + provider + " at " + intervalMs + "ms"
                        + (enabled ? "" : " (currently disabled; will activate when enabled)"));
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        this.eventSink = events;
        intervalMs = 1000;
        if (arguments instanceof Map) {
            Object interval = ((Map<?, ?>) arguments).get("intervalMs");
            if (interval instanceof Number) {
                long v = ((Number) interval).longValue();
                if (v > 0) intervalMs = v;
            }
        }

        // Tear down any prior registration before re-subscribing.
        unsubscribe();

        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Logger.warn("TalbevoLocation",
                    "startLocationUpdates without ACCESS_FINE_LOCATION; not subscribing");
            sendError("permission_denied",
                    "ACCESS_FINE_LOCATION not granted");
            return;
        }

        LocationManager lm =
                (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            Logger.warn("TalbevoLocation", "LocationManager unavailable");
            sendError("no_location_manager",
                    "LocationManager service unavailable");
            return;
        }

        // Synchronous last-known backfill, emitted before any
        // listener is registered.
        try {
            Location seed = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (seed == null)
                seed = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (seed != null) {
                sendLocation(seed, true);
                // fixReceived is not set here; a last-known fix may
                // be stale.
            }
        } catch (SecurityException ex) {
            // Permission was revoked between check and read.
            Logger.warn("TalbevoLocation", "getLastKnownLocation", ex);
        }

        // Reset per-subscription state.
        fixReceived = false;
        startTime   = SystemClock.elapsedRealtime();
        lastRealtime = startTime;

        // Build the dual-provider listeners + register.
        gpsListener     = new ProviderListener(this, false);
        networkListener = new ProviderListener(this, true);

        try {
            subscribeProvider(lm, LocationManager.GPS_PROVIDER, gpsListener);
            subscribeProvider(lm, LocationManager.NETWORK_PROVIDER, networkListener);
        } catch (SecurityException ex) {
            // Permission was revoked between the check above and
            // the request.
            Logger.warn("TalbevoLocation", "requestLocationUpdates", ex);
            sendError("permission_denied",
                    "Location permission revoked mid-subscribe");
        } catch (Exception ex) {
            Logger.warn("TalbevoLocation", "requestLocationUpdates", ex);
            sendError("subscribe_failed", ex.getMessage());
        }

        // Watchdog 10 s after subscribe, replacing any earlier one.
        if (timeoutTask != null) {
            mainHandler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        timeoutTask = new TaskRunnable(4, this);
        mainHandler.postDelayed(timeoutTask, 10000);
    }
}
