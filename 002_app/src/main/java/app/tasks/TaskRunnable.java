package app.tasks;

import app.obrilix.LocationBridge;
import app.obrilix.ProviderListener;
import app.obrilix.TalbevoBodyworkBridge;
import app.vision.Logger;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;

import java.lang.reflect.InvocationTargetException;

/**
 * One Runnable serves several deferred actions: kind picks the branch (3 bodywork power polling, 4
 * the GPS watchdog), and each branch casts target to its own type, so a kind paired with the wrong
 * target type throws ClassCastException when run.
 */
public final class TaskRunnable implements Runnable {
    // Selects which deferred action run() performs on target.
    public final int kind;
    public final Object target;

    @Override
    public final void run() {
        switch (this.kind) {
            case 3:
                TalbevoBodyworkBridge controller = (TalbevoBodyworkBridge) this.target;
                if (controller.device != null) {
                    Activity activity = controller.activity;
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        Object device = controller.device;
                        if (device != null) {
                            try {
                                // getPowerLevel is found by name through reflection. A result that
                                // is not an Integer is ignored, and any failure is only logged, so
                                // polling goes on.
                                Object result = device.getClass().getMethod("getPowerLevel").invoke(device);
                                if (result instanceof Integer) {
                                    Integer level = (Integer) result;
                                    int powerLevel = level;
                                    Integer last = controller.lastPowerLevel;
                                    // emitPowerLevel fires only when the level changes. The first
                                    // reading, when last is null, is always reported.
                                    if (last == null || last.intValue() != powerLevel) {
                                        controller.lastPowerLevel = level;
                                        controller.emitPowerLevel(powerLevel, "polling");
                                    }
                                }
                            } catch (InvocationTargetException e) {
                                // The wrapped cause is logged so the message comes from the method
                                // that threw, not from the reflection wrapper.
                                Throwable cause = e.getCause();
                                if (cause == null) {
                                    cause = e;
                                }
                                Logger.warn("TalbevoBodywork", "poll getPowerLevel: " + cause.getMessage());
                            } catch (Throwable th) {
                                Logger.warn("TalbevoBodywork", "poll getPowerLevel: " + th.getMessage());
                            }
                        }
                        // This polls every 2000 ms. The chain stops for good once the activity is
                        // finishing or destroyed, or the device is null, and only
                        // a new post restarts it.
                        controller.mainHandler.postDelayed(this, 2000L);
                        return;
                    }
                }
                return;
            case 4:
                LocationBridge tracker = (LocationBridge) this.target;
                // Only the instance stored as tracker.timeoutTask runs. A replaced watchdog returns
                // without rescheduling, so at most one loop stays alive.
                if (tracker.timeoutTask != this) {
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                boolean hadFix = tracker.fixReceived;
                long silentFor = now - (hadFix ? tracker.lastRealtime : tracker.startTime);
                // Silence is measured from the last fix, with a 10 s limit, or from arming, with a
                // 60 s limit when no fix has come yet. For example, if the tracker was armed at t
                // = 0 with no fix, recovery first triggers at the check where silentFor reaches
                // 60000 or more.
                long limit = hadFix ? 10000L : 60000L;
                if (silentFor >= limit) {
                    Logger.info("TalbevoLocation", "GPS silent for " + (silentFor / 1000) + "s (" + (tracker.fixReceived ? "stalled" : "cold start") + "); recovering");
                    Context context = tracker.appContext;
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    recover:
                    if (locationManager != null && tracker.gpsListener != null) {
                        try {
                            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                Logger.info("TalbevoLocation", "GPS provider disabled; keeping existing registration (resumes on enable)");
                                // A disabled provider skips only the re-registration. The network
                                // bootstrap and the timestamp reset below still run.
                                break recover;
                            }
                        } catch (Exception e) {
                            // If the enabled check throws, recovery goes ahead with
                            // re-registration anyway.
                            Logger.error("TalbevoLocation", "watchdog isProviderEnabled(gps)", e);
                        }
                        try {
                            // Remove and re-request each catch their own failure, so a failed
                            // remove does not prevent the new request.
                            locationManager.removeUpdates(tracker.gpsListener);
                        } catch (Exception e) {
                            Logger.error("TalbevoLocation", "watchdog removeUpdates(gps)", e);
                        }
                        try {
                            tracker.subscribeProvider(locationManager, LocationManager.GPS_PROVIDER, tracker.gpsListener);
                        } catch (Exception e) {
                            Logger.error("TalbevoLocation", "watchdog re-register(gps)", e);
                        }
                    }
                    tracker.fixReceived = false;
                    // A network listener is added only if none exists. On failure the field goes
                    // back to null, so the next recovery tries again.
                    if (tracker.networkListener == null) {
                        LocationManager networkManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                        if (networkManager != null) {
                            ProviderListener listener = new ProviderListener(tracker, true);
                            tracker.networkListener = listener;
                            try {
                                tracker.subscribeProvider(networkManager, LocationManager.NETWORK_PROVIDER, listener);
                                Logger.debug("TalbevoLocation", "Network bootstrap re-armed while GPS is silent");
                            } catch (Exception e) {
                                Logger.error("TalbevoLocation", "restoreNetworkBootstrap", e);
                                tracker.networkListener = null;
                            }
                        }
                    }
                    // Both timestamps restart at now and fixReceived is false, so the next recovery
                    // needs another full 60 s of silence.
                    tracker.lastRealtime = now;
                    tracker.startTime = now;
                }
                // The check runs every 10 s whether or not recovery happened. A stall is therefore
                // caught between 10 and 20 s after the last fix.
                tracker.mainHandler.postDelayed(this, 10000L);
                return;
        }
    }

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
