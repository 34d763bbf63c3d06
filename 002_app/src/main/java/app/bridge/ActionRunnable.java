package app.bridge;

import app.obrilix.AmbientLightingBridge;
import app.obrilix.BlindSpotController;
import app.obrilix.EventSinkHolder;
import app.obrilix.MediaSessionBridge;
import app.obrilix.PerfStatsCollector;
import app.obrilix.ResourceHolder;
import app.obrilix.TtsEngine;
import app.tasks.PipelineStartTask;
import app.ui.anim.TaskRunner;
import app.vision.Logger2;
import app.vision.OutsideTouchFrameLayout;

import car.telemetry.CarAdapterHolder;

import compat.CallbackBase;

import deferred.DeferredExecutor;

import emoji.FontMetadataLoader;

import flutterinit.InitTask;

import fontfiles.PluginRegistrar;

import host.ActivityCleanup;
import host.HostActivity;

import talbevo.cluster.AcListener;

import metadata.EmbedHostView;

import recreate.RecreateHelper;
import recreate.RecreateLifecycleCallbacks;

import screens.ScreenFragment;
import screens.ScreenHost;
import screens.ScreenViewOwner;

import support.ErrorHelpers;
import support.TypefaceHelper;

import telemetry.AdbKeyInfo;
import telemetry.CarAdapterSession;

import tracing.TraceSupport;

import widgets.WidgetHost;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Trace;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.k2fsa.sherpa.onnx.OfflineTts;
import com.aldalin.talbevo.TalbevoClusterMapActivity;

import io.flutter.plugin.platform.p_2;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

import org.maplibre.android.maps.A_2;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.snapshotter.MapSnapshotter;

/**
 * kind 값에 따라 target 에 대해 지정된 작업을 실행하는 Runnable.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch of run() that executes; target must be of the type that branch casts to,
     * or run() throws ClassCastException.
     */
    public final Object target;
    public final int kind;

    /**
     * Any kind not in 0..22, including negative values, reaches the default branch, which treats
     * target as an Activity.
     */
    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Always uses kind 1; the tag argument is not stored.
     */
    public ActionRunnable(MapSnapshotter snapshotter, String tag) {
        this.kind = 1;
        this.target = snapshotter;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // target 의 null 검사만 수행
                ((WidgetHost) target).getClass();
                break;
            case 1:
                // target 의 null 검사만 수행
                ((MapSnapshotter) target).getClass();
                break;
            case 2:
                FontMetadataLoader controller = (FontMetadataLoader) target;
                // If the callback is already cleared, the load is skipped and clearRequest is not
                // called.
                synchronized (controller.lock) {
                    if (controller.callback == null) {
                        return;
                    }
                }
                try {
                    PipelineStartTask request = controller.buildRequest();
                    int resultCode = request.resultCode;
                    if (resultCode == 2) {
                        synchronized (controller.lock) {}
                    }
                    // Any non-zero result code becomes an exception, so the catch path reports it
                    // through onFailed.
                    if (resultCode != 0) {
                        throw new RuntimeException(
                                "fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    EmbedHostView typefaceHolder;
                    try {
                        int traceLevel = TraceSupport.level;
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        AdbKeyInfo fontInfo = controller.fontConfig;
                        Context context = controller.context;
                        // A null fontConfig throws here and is reported through onFailed like any
                        // other load failure.
                        fontInfo.getClass();
                        PipelineStartTask[] fonts = {request};
                        // Each beginSection has its endSection in a finally, so trace sections
                        // stay balanced even when typeface creation or metadata reading throws.
                        Trace.beginSection(android.support.v4.media.session.a_2.L("TypefaceCompat.createFromFontInfo"));
                        Typeface typeface;
                        try {
                            typeface = TypefaceHelper.impl.createFromFontInfo(context, fonts, 0);
                        } finally {
                            Trace.endSection();
                        }
                        MappedByteBuffer buffer = PluginRegistrar.mapFontFile(context, request.uri);
                        // Both the mapped file and the typeface must be non-null before metadata
                        // is built from them.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            typefaceHolder = new EmbedHostView(typeface, AcListener.readMetadata(buffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // The callback is read again under the lock because it may have been cleared
                    // during the load, and onLoaded runs while the lock is held.
                    synchronized (controller.lock) {
                        CallbackBase targetCallback = controller.callback;
                        if (targetCallback != null) {
                            targetCallback.onLoaded(typefaceHolder);
                        }
                    }
                    controller.clearRequest();
                } catch (Throwable error) {
                    synchronized (controller.lock) {
                        CallbackBase targetCallback = controller.callback;
                        if (targetCallback != null) {
                            targetCallback.onFailed(error);
                        }
                    }
                    controller.clearRequest();
                }
                break;
            case 3:
                ((TalbevoClusterMapActivity) target).finishAndRemoveTask();
                break;
            case 4:
                AmbientLightingBridge lightingBridge = (AmbientLightingBridge) target;
                // pendingReapply is always cleared. Colour and state are reset only when an
                // override is active, with tempColor set to -1 before the cached state is
                // restored.
                lightingBridge.pendingReapply = null;
                if (lightingBridge.overrideActive) {
                    Logger2.info("TalbevoAmbientLightingBridge", "idle timeout, releasing temperature override");
                    lightingBridge.overrideActive = false;
                    lightingBridge.tempColor = -1;
                    lightingBridge.restoreCachedState();
                }
                break;
            case 5:
                BlindSpotController blindSpotController2 = (BlindSpotController) target;
                // The timeout is cancelled before the camera is stopped, and "none" is broadcast
                // only after the stop call returns.
                blindSpotController2.cancelTimeout();
                blindSpotController2.pendingSwitch = false;
                blindSpotController2.stopCamera();
                blindSpotController2.broadcastSideState("none");
                break;
            case 6:
                MediaSessionBridge mediaSessionBridge = (MediaSessionBridge) target;
                // challengeTask is cleared before rebind(null) runs.
                mediaSessionBridge.challengeTask = null;
                mediaSessionBridge.rebind(null);
                break;
            case 7:
                PerfStatsCollector perfStats = (PerfStatsCollector) target;
                try {
                    // The counter is incremented first, so ticks 1 to 3 are logged and later ticks
                    // are not. Exceptions are logged and not rethrown.
                    perfStats.tickCount++;
                    HashMap snapshot = new HashMap<>();
                    perfStats.collectStats(snapshot);
                    perfStats.addExtraStats(snapshot);
                    if (perfStats.tickCount <= 3) {
                        Logger2.info("TalbevoPerfStats", "tick #" + perfStats.tickCount + " snap=" + snapshot);
                    }
                    // The snapshot is handed to the main handler, so it is not read on this thread
                    // afterwards.
                    perfStats.mainHandler.post(new PairedActionRunnable(perfStats, 17, snapshot));
                } catch (Exception error) {
                    ErrorHelpers.logError(error, new StringBuilder("collectAndEmit error: "), "TalbevoPerfStats");
                }
                break;
            case 8:
                releaseTtsResources();
                break;
            case 9:
                HashMap eventPayload = (HashMap) target;
                try {
                    // With no sink the payload is dropped. Emit failures are logged and not
                    // propagated.
                    if (EventSinkHolder.sink != null) {
                        EventSinkHolder.sink.emit(eventPayload);
                    }
                } catch (Exception error) {
                    Logger2.warn("TalbevoNotifEvents", "emit", error);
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
                // retryTask is cleared before reconnecting. finishRetry runs only if reconnect
                // returns normally.
                carAdapterSession.retryTask = null;
                Logger2.info("Dl5Telemetry", "retrying listener registration after reconnect");
                ((CarAdapterHolder) carAdapterSession.holder).reconnect();
                carAdapterSession.finishRetry();
                break;
            case 13:
                ScreenFragment fragment = (ScreenFragment) target;
                ScreenViewOwner viewOwner = fragment.viewOwner;
                Bundle savedState = fragment.savedViewState;
                // The saved bundle is applied once and then dropped, so a later run restores
                // nothing stale.
                viewOwner.stateController.restore(savedState);
                fragment.savedViewState = null;
                break;
            case 14:
                // pendingCallbacks must be empty here; any element causes a throw.
                Iterator iterator = ((ScreenHost) target).pendingCallbacks.iterator();
                if (iterator.hasNext()) {
                    throw ErrorHelpers.unexpectedElement(iterator);
                }
                break;
            case 15:
                ((OutsideTouchFrameLayout) target).requestLayout();
                break;
            case 16:
                ProcessLifecycleOwner lifecycleOwner = (ProcessLifecycleOwner) target;
                int resumedCounter = lifecycleOwner.resumedCounter;
                LifecycleRegistry registry = lifecycleOwner.registry;
                // ON_PAUSE is sent only when nothing is resumed. ON_STOP additionally needs
                // nothing started and a pause already sent, so STOP never goes out without a prior
                // PAUSE.
                if (resumedCounter == 0) {
                    lifecycleOwner.pauseSent = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                if (lifecycleOwner.startedCounter == 0 && lifecycleOwner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    lifecycleOwner.stopSent = true;
                }
                break;
            case 17:
                ((HostActivity) target).invalidateOptionsMenu();
                break;
            case 18:
                DeferredExecutor deferredExecutor = (DeferredExecutor) target;
                Runnable pending = deferredExecutor.pendingRunnable;
                if (pending != null) {
                    // The field is cleared only after run() returns; if the runnable throws, it
                    // stays set.
                    pending.run();
                    deferredExecutor.pendingRunnable = null;
                }
                break;
            case 19:
                ActivityCleanup.cleanUpIfNecessary((ActivityCleanup) target);
                break;
            case 20:
                ((p_2) target).f(false);
                break;
            case 21:
                ((InitTask) target).loader.flutterJni.prefetchDefaultFontManager();
                break;
            case 22:
                int mapViewState = MapView.w;
                View mapView = (MapView) target;
                mapView.post(new A_2(0, mapView));
                break;
            default:
                Activity activity = (Activity) target;
                // A finishing activity is left alone.
                if (!activity.isFinishing()) {
                    int sdk = Build.VERSION.SDK_INT;
                    // From API 28 on, a plain recreate is used.
                    if (sdk >= 28) {
                        Class threadClass = RecreateHelper.activityThreadClass;
                        activity.recreate();
                    } else {
                        Class threadClass = RecreateHelper.activityThreadClass;
                        // On API 26 and 27 the reflected relaunch method is required. Other levels
                        // below 28 call recreate inside the callback window. Either way, at least
                        // one performStop method must have been found.
                        boolean needsRelaunch = sdk == 26 || sdk == 27;
                        Method relaunch = RecreateHelper.relaunchMethod;
                        // API 28 미만: 가능하면 ActivityThread 를 통해 직접 재시작하고, 실패하면 일반 recreate 로 대체
                        if ((!needsRelaunch || relaunch != null)
                                && (RecreateHelper.performStop2Method != null || RecreateHelper.performStop3Method != null)) {
                            try {
                                Object token = RecreateHelper.tokenField.get(activity);
                                // Both the token and the activity thread must be non-null;
                                // otherwise control falls through to the plain recreate.
                                if (token != null) {
                                    Object activityThread = RecreateHelper.mainThreadField.get(activity);
                                    if (activityThread != null) {
                                        Application application = activity.getApplication();
                                        RecreateLifecycleCallbacks callbacks = new RecreateLifecycleCallbacks(activity);
                                        // The callbacks are registered before the recreate or
                                        // relaunch. The task in the finally block is posted even
                                        // if the call throws.
                                        application.registerActivityLifecycleCallbacks(callbacks);
                                        Handler handler = RecreateHelper.mainHandler;
                                        handler.post(new TaskRunner(callbacks, 9, token));
                                        try {
                                            if (needsRelaunch) {
                                                Integer zero = 0;
                                                Boolean no = Boolean.FALSE;
                                                // The argument order and count must match the
                                                // reflected method; 0 and false are passed boxed.
                                                relaunch.invoke(activityThread, token, null, null, zero, no, null, null, no, no);
                                            } else {
                                                activity.recreate();
                                            }
                                        } finally {
                                            handler.post(new TaskRunner(application, 10, callbacks));
                                        }
                                        // Returning here skips the plain recreate below.
                                        return;
                                    }
                                }
                            } catch (Throwable error) {
                                // 아래의 일반 recreate 로 대체
                            }
                        }
                        // Reached on any reflection failure too. A throw after registration has
                        // already posted the cleanup task.
                        activity.recreate();
                    }
                }
                break;
        }
    }

    /**
     * Each release failure is logged and swallowed. The fields are nulled regardless, and the
     * audio track plus its sample rate (reset to 0) change only under trackLock.
     */
    private void releaseTtsResources() {
        TtsEngine engine = (TtsEngine) target;
        try {
            OfflineTts offlineTts = engine.tts;
            if (offlineTts != null) {
                offlineTts.release();
            }
        } catch (Throwable error) {
            Logger2.warn("SherpaTts", "offlineTts release failed", error);
        }
        engine.tts = null;
        engine.voice = null;
        synchronized (engine.trackLock) {
            try {
                AudioTrack audioTrack = engine.audioTrack;
                if (audioTrack != null) {
                    audioTrack.release();
                }
            } catch (Throwable error) {
                Logger2.warn("SherpaTts", "audioTrack release failed", error);
            }
            engine.audioTrack = null;
            engine.trackSampleRate = 0;
        }
    }

}
