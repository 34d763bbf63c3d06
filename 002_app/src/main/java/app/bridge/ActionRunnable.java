/*
 * Defers small pieces of work as a Runnable. The constructor stores an integer kind and a target
 * object, and run() casts target to the type that kind expects and performs one short step on it,
 * such as ending a timeout, retrying a listener registration or emitting an event. Because target
 * is typed Object, a kind paired with the wrong target fails with a ClassCastException only when
 * run() executes. Kinds without a case, such as 0 to 2 and 14, do nothing.
 */
package app.bridge;

import app.common.Strings;
import app.obrilix.AmbientLightingBridge;
import app.obrilix.BlindSpotController;
import app.obrilix.EventSinkHolder;
import app.obrilix.MediaBridge;
import app.obrilix.PerfStatsCollector;
import app.obrilix.ResourceHolder;
import app.obrilix.TtsEngine;
import app.obrilix.VehicleTelemetry;
import app.vision.Logger;
import app.vision.OutsideTouchFrameLayout;
import session.CarAdapterSession;
import android.media.AudioTrack;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.aldalin.talbevo.TalbevoClusterMapActivity;
import java.util.HashMap;

/**
 * Runs the action that kind selects on target: 3 finish the cluster map, 4 ambient-light override
 * timeout, 5 blind-spot timeout, 6 media rebind, 7 perf stats tick, 8 TTS release, 9 notification
 * event, 10 invalidate, 11 release, 12 DL5 listener retry, 13 PM2.5 refresh, 15 overlay relayout.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Only read by run(), and the concrete type it must have depends entirely on kind.
     */
    public final Object target;
    public final int kind;

    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3:
                ((TalbevoClusterMapActivity) target).finishAndRemoveTask();
                break;
            case 4:
                AmbientLightingBridge lightingBridge = (AmbientLightingBridge) target;
                // This is cleared before the check, so it is reset even when no override is
                // active.
                lightingBridge.pendingReapply = null;
                // The rest runs only while an override is on, so a timeout that fires after the
                // override has already ended leaves the lighting state untouched.
                if (lightingBridge.overrideActive) {
                    Logger.info("TalbevoAmbientLightingBridge", "idle timeout, releasing temperature override");
                    lightingBridge.overrideActive = false;
                    lightingBridge.tempColor = -1;
                    lightingBridge.restoreCachedState();
                }
                break;
            case 5:
                BlindSpotController blindSpotController2 = (BlindSpotController) target;
                // The pending timeout is cancelled and any queued side switch is dropped before
                // the camera stops, then side "none" is broadcast.
                blindSpotController2.cancelTimeout();
                blindSpotController2.pendingSwitch = false;
                blindSpotController2.stopCamera();
                blindSpotController2.broadcastSideState("none");
                break;
            case 6:
                MediaBridge mediaSessionBridge = (MediaBridge) target;
                // challengeTimeout is cleared before register(null) runs.
                mediaSessionBridge.challengeTimeout = null;
                mediaSessionBridge.register(null);
                break;
            case 7:
                PerfStatsCollector perfStats = (PerfStatsCollector) target;
                try {
                    // logLevel acts as a tick counter. It is incremented before sampling, so a
                    // tick that throws still counts, and only ticks 1 to 3 are logged.
                    perfStats.logLevel++;
                    HashMap snapshot = new HashMap<>();
                    perfStats.collectSample(snapshot);
                    perfStats.collectMemory(snapshot);
                    if (perfStats.logLevel <= 3) {
                        Logger.info("TalbevoPerfStats", "tick #" + perfStats.logLevel + " snap=" + snapshot);
                    }
                    // The snapshot is handed to the main handler as DelayedEmit kind 17, so
                    // emission happens on that handler's thread rather than on the one running
                    // this tick.
                    perfStats.mainHandler.post(new DelayedEmit(perfStats, 17, snapshot));
                } catch (Exception error) {
                    Strings.logFailure(error, new StringBuilder("collectAndEmit error: "), "TalbevoPerfStats");
                }
                break;
            case 8:
                releaseTtsResources();
                break;
            case 9:
                HashMap eventPayload = (HashMap) target;
                try {
                    // With no sink set, the payload is dropped. A sink that throws is logged and
                    // does not propagate out of run().
                    if (EventSinkHolder.eventSink != null) {
                        EventSinkHolder.eventSink.success(eventPayload);
                    }
                } catch (Exception error) {
                    Logger.warn("TalbevoNotifEvents", "emit", error);
                }
                break;
            case 10:
                ((TtsEngine) target).invalidate();
                break;
            case 11:
                ((ResourceHolder) target).release();
                break;
            case 12:
                CarAdapterSession carAdapterSession = (CarAdapterSession) target;
                // retryTask is nulled before reconnect and finishRetry run, so this runnable is no
                // longer recorded as the pending retry while they execute.
                carAdapterSession.retryTask = null;
                Logger.info("Dl5Telemetry", "retrying listener registration after reconnect");
                carAdapterSession.holder.reconnect();
                carAdapterSession.finishRetry();
                break;
            case 13:
                ((VehicleTelemetry) target).emitPm25Values();
                break;
            case 15:
                ((OutsideTouchFrameLayout) target).requestLayout();
                break;
        }
    }

    /**
     * Releases the offline TTS engine and then the audio track. Each release has its own catch, so
     * a failure in the first still lets the second run, and the fields are nulled even when a
     * release throws.
     */
    private void releaseTtsResources() {
        TtsEngine engine = (TtsEngine) target;
        try {
            OfflineTts offlineTts = engine.tts;
            if (offlineTts != null) {
                offlineTts.release();
            }
        } catch (Throwable error) {
            Logger.warn("SherpaTts", "offlineTts release failed", error);
        }
        engine.tts = null;
        engine.voice = null;
        // The track and its sample rate are released and reset together under trackLock, so other
        // code that holds the same lock sees either both old values or both cleared.
        synchronized (engine.trackLock) {
            try {
                AudioTrack audioTrack = engine.audioTrack;
                if (audioTrack != null) {
                    audioTrack.release();
                }
            } catch (Throwable error) {
                Logger.warn("SherpaTts", "audioTrack release failed", error);
            }
            engine.audioTrack = null;
            engine.trackSampleRate = 0;
        }
    }

}
