package app.tasks;

import K.M_2;

import sensors.BodyworkController;
import sensors.LocationTracker;
import sensors.ProviderListener;

import Z.K_2;
import Z.r_2;

import app.vision.Logger2;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView$SearchAutoComplete;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import h0.p_2;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import n.t0_2;

/**
 * One Runnable serves several deferred actions: kind picks the branch, and each branch casts
 * target to its own type, so a kind paired with the wrong target type throws ClassCastException
 * when run.
 */
public final class TaskRunnable implements Runnable {
    // Selects which deferred action run() performs on target.
    public final int kind;
    public final Object target;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Object state = ((A0.b_2) this.target).e;
                return;
            case 1:
                N.d_2 helper = (N.d_2) this.target;
                if (helper.r) {
                    boolean needsStart = helper.p;
                    N.a_2 scroller = helper.d;
                    if (needsStart) {
                        helper.p = false;
                        // Start stamps both e and f with the same time. Setting g to -1 keeps the
                        // expiry test below from firing until g becomes positive.
                        long startTime = scroller.e = AnimationUtils.currentAnimationTimeMillis();
                        scroller.g = -1L;
                        scroller.f = startTime;
                        scroller.h = 0.5F;
                    }
                    // The scroll loop ends here, when g has passed by more than i or helper.e() is
                    // false. Clearing r stops the reposting below.
                    if (scroller.g > 0L && AnimationUtils.currentAnimationTimeMillis() > scroller.g + scroller.i || !helper.e()) {
                        helper.r = false;
                    } else {
                        boolean needsCancel = helper.q;
                        View view = helper.f;
                        if (needsCancel) {
                            helper.q = false;
                            long uptimeMillis = SystemClock.uptimeMillis();
                            // Cancel the touch stream the view is currently handling.
                            MotionEvent event = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0F, 0.0F, 0);
                            view.onTouchEvent(event);
                            event.recycle();
                        }
                        // f must have been stamped by the start step above, because the delta is
                        // measured from it.
                        if (scroller.f == 0L) {
                            throw new RuntimeException("Cannot compute scroll delta before calling start()");
                        }
                        long currentTime = AnimationUtils.currentAnimationTimeMillis();
                        float interpolated = scroller.a(currentTime);
                        // Elapsed time covers only the span since the previous frame, because f
                        // moves forward to now on every pass.
                        long elapsed = currentTime - scroller.f;
                        scroller.f = currentTime;
                        // The factor 4v - 4v² is 0 at v = 0 and v = 1 and peaks at 1 for v = 0.5.
                        // For example, v = 0.25 gives 0.75, so 16 ms elapsed gives 16 * 0.75 * d,
                        // truncated toward zero by the int cast.
                        int delta = (int) (elapsed * (interpolated * 4.0F + -4.0F * interpolated * interpolated) * scroller.d);
                        helper.t.scrollListBy(delta);
                        WeakHashMap viewMap = M_2.a;
                        // Reposting on the next animation frame keeps scrolling until r is
                        // cleared.
                        view.postOnAnimation(this);
                    }
                }
                return;
            case 2:
                ((P.b_2) this.target).n(0);
                return;
            case 3:
                BodyworkController controller = (BodyworkController) this.target;
                if (controller.manager != null && controller.listener != null && controller.device != null) {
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
                                    // onPowerLevel fires only when the level changes. The first
                                    // reading, when last is null, is always reported.
                                    if (last == null || last.intValue() != powerLevel) {
                                        controller.lastPowerLevel = level;
                                        controller.onPowerLevel(powerLevel, "polling");
                                    }
                                }
                            } catch (InvocationTargetException e) {
                                // The wrapped cause is logged so the message comes from the method
                                // that threw, not from the reflection wrapper.
                                Throwable cause = e.getCause();
                                if (cause == null) {
                                    cause = e;
                                }
                                Logger2.warn("TalbevoBodywork", "poll getPowerLevel: " + cause.getMessage());
                            } catch (Throwable th) {
                                Logger2.warn("TalbevoBodywork", "poll getPowerLevel: " + th.getMessage());
                            }
                        }
                        // This polls every 2000 ms. The chain stops for good once the activity is
                        // finishing or destroyed, or manager, listener or device is null, and only
                        // a new post restarts it.
                        controller.handler.postDelayed(this, 2000L);
                        return;
                    }
                }
                return;
            case 4:
                LocationTracker tracker = (LocationTracker) this.target;
                // Only the instance stored as tracker.watchdog runs. A replaced watchdog returns
                // without rescheduling, so at most one loop stays alive.
                if (tracker.watchdog != this) {
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                boolean hadFix = tracker.hadGpsFix;
                long silentFor = now - (hadFix ? tracker.lastGpsFixTime : tracker.armedTime);
                // Silence is measured from the last fix, with a 10 s limit, or from arming, with a
                // 60 s limit when no fix has come yet. For example, if the tracker was armed at t
                // = 0 with no fix, recovery first triggers at the check where silentFor reaches
                // 60000 or more.
                long limit = hadFix ? 10000L : 60000L;
                if (silentFor >= limit) {
                    Logger2.info("TalbevoLocation", "GPS silent for " + (silentFor / 1000) + "s (" + (tracker.hadGpsFix ? "stalled" : "cold start") + "); recovering");
                    Context context = tracker.context;
                    LocationManager locationManager = (LocationManager) context.getSystemService("location");
                    recover:
                    if (locationManager != null && tracker.gpsListener != null) {
                        try {
                            if (!locationManager.isProviderEnabled("gps")) {
                                Logger2.info("TalbevoLocation", "GPS provider disabled; keeping existing registration (resumes on enable)");
                                // A disabled provider skips only the re-registration. The network
                                // bootstrap and the timestamp reset below still run.
                                break recover;
                            }
                        } catch (Exception e) {
                            // If the enabled check throws, recovery goes ahead with
                            // re-registration anyway.
                            Logger2.error("TalbevoLocation", "watchdog isProviderEnabled(gps)", e);
                        }
                        try {
                            // Remove and re-request each catch their own failure, so a failed
                            // remove does not prevent the new request.
                            locationManager.removeUpdates(tracker.gpsListener);
                        } catch (Exception e) {
                            Logger2.error("TalbevoLocation", "watchdog removeUpdates(gps)", e);
                        }
                        try {
                            tracker.requestUpdates(locationManager, "gps", tracker.gpsListener);
                        } catch (Exception e) {
                            Logger2.error("TalbevoLocation", "watchdog re-register(gps)", e);
                        }
                    }
                    tracker.hadGpsFix = false;
                    // A network listener is added only if none exists. On failure the field goes
                    // back to null, so the next recovery tries again.
                    if (tracker.networkListener == null) {
                        LocationManager networkManager = (LocationManager) context.getSystemService("location");
                        if (networkManager != null) {
                            ProviderListener listener = new ProviderListener(tracker, true);
                            tracker.networkListener = listener;
                            try {
                                tracker.requestUpdates(networkManager, "network", listener);
                                Logger2.debug("TalbevoLocation", "Network bootstrap re-armed while GPS is silent");
                            } catch (Exception e) {
                                Logger2.error("TalbevoLocation", "restoreNetworkBootstrap", e);
                                tracker.networkListener = null;
                            }
                        }
                    }
                    // Both timestamps restart at now and hadGpsFix is false, so the next recovery
                    // needs another full 60 s of silence.
                    tracker.lastGpsFixTime = now;
                    tracker.armedTime = now;
                }
                // The check runs every 10 s whether or not recovery happened. A stall is therefore
                // caught between 10 and 20 s after the last fix.
                tracker.handler.postDelayed(this, 10000L);
                return;
            case 5:
                r_2 fragment = (M2.c_2) this.target;
                if (fragment.M != null) {
                    fragment.d().getClass();
                    return;
                }
                return;
            case 6:
                ((K_2) this.target).A(true);
                return;
            case 7:
                try {
                    c.i_2.i((c.i_2) this.target);
                    return;
                } catch (IllegalStateException e) {
                    // Only these two exact messages are swallowed. Any other exception of either
                    // type is rethrown.
                    if (TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        return;
                    }
                    throw e;
                } catch (NullPointerException e) {
                    if (TextUtils.equals(e.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        return;
                    }
                    throw e;
                }
            case 8:
                f2.d_2 runner = (f2.d_2) this.target;
                f2.a_2 task;
                // The counter g is raised under the runner's lock before the first task is taken.
                synchronized (runner) {
                    runner.g++;
                    task = runner.b();
                }
                if (task == null) {
                    return;
                }
                Thread thread = Thread.currentThread();
                // The thread is renamed after each task. The original name is restored in the
                // finally block on every exit path.
                String name = thread.getName();
                try {
                    while (true) {
                        thread.setName(task.a);
                        Logger logger = runner.b;
                        f2.c_2 queue = task.c;
                        L1.i_2.b(queue);
                        boolean loggable = logger.isLoggable(Level.FINE);
                        // startNanos is read only when FINE logging is on. The -1 value is never
                        // used for timing.
                        long startNanos;
                        if (loggable) {
                            A0.b_2 backend = queue.a.a;
                            startNanos = System.nanoTime();
                            android.support.v4.media.session.a_2.a(logger, task, queue, "starting");
                        } else {
                            startNanos = -1L;
                        }
                        long delayNanos;
                        try {
                            delayNanos = task.a();
                        } catch (Throwable thrown) {
                            if (loggable) {
                                A0.b_2 backend = queue.a.a;
                                android.support.v4.media.session.a_2.a(logger, task, queue, "failed a run in " + android.support.v4.media.session.a_2.o(System.nanoTime() - startNanos));
                            }
                            throw thrown;
                        }
                        if (loggable) {
                            A0.b_2 backend = queue.a.a;
                            android.support.v4.media.session.a_2.a(logger, task, queue, "finished run in " + android.support.v4.media.session.a_2.o(System.nanoTime() - startNanos));
                        }
                        synchronized (runner) {
                            // Reporting the finished task and taking the next one happen under a
                            // single lock, so no other thread acts on the runner in between.
                            f2.d_2.a(runner, task, delayNanos, true);
                            task = runner.b();
                        }
                        if (task == null) {
                            return;
                        }
                    }
                } catch (Throwable thrown) {
                    synchronized (runner) {
                        // Any failure reports the task with -1 and false. An interrupt is
                        // swallowed after re-setting the thread's interrupt flag, and every other
                        // throwable propagates.
                        f2.d_2.a(runner, task, -1L, false);
                    }
                    if (!(thrown instanceof InterruptedException)) {
                        throw thrown;
                    }
                    Thread.currentThread().interrupt();
                    return;
                } finally {
                    thread.setName(name);
                }
            case 9:
                h0.f fader = (h0.f) this.target;
                int fadeState = fader.v;
                ValueAnimator valueAnimator = fader.u;
                // State 1 cancels the running animation first. State 2 fades directly, and any
                // other state does nothing.
                if (fadeState == 1) {
                    valueAnimator.cancel();
                } else if (fadeState != 2) {
                    return;
                }
                fader.v = 3;
                // The fade starts from the animator's current value, not from a fixed start, so it
                // continues smoothly toward 0 over 500 ms.
                valueAnimator.setFloatValues(((Float) valueAnimator.getAnimatedValue()).floatValue(), 0.0f);
                valueAnimator.setDuration(500L);
                valueAnimator.start();
                return;
            case 10:
                RecyclerView recyclerView = (RecyclerView) this.target;
                p_2 itemAnimator = recyclerView.G_3;
                if (itemAnimator != null) {
                    h0.c_2 defaultAnimator = (h0.c_2) itemAnimator;
                    ArrayList removals = defaultAnimator.e;
                    boolean removalsEmpty = removals.isEmpty();
                    ArrayList moves = defaultAnimator.g;
                    boolean movesEmpty = moves.isEmpty();
                    ArrayList changes = defaultAnimator.h;
                    boolean changesEmpty = changes.isEmpty();
                    ArrayList additions = defaultAnimator.f;
                    boolean additionsEmpty = additions.isEmpty();
                    // With nothing pending in any of the four lists, the run is a no-op.
                    if (removalsEmpty && movesEmpty && additionsEmpty && changesEmpty) {
                        return;
                    }
                    Iterator iterator = removals.iterator();
                    if (iterator.hasNext()) {
                        throw C.e_2.e(iterator);
                    }
                    removals.clear();
                    if (!movesEmpty) {
                        // Pending moves are copied into a batch held in j and the live list is
                        // cleared, so entries added during the run go into a later batch.
                        ArrayList movesBatch = new ArrayList();
                        movesBatch.addAll(moves);
                        ArrayList moveLists = defaultAnimator.j;
                        moveLists.add(movesBatch);
                        moves.clear();
                        if (!removalsEmpty) {
                            C.e_2.r(movesBatch.get(0));
                            throw null;
                        }
                        Iterator movesIterator = movesBatch.iterator();
                        if (movesIterator.hasNext()) {
                            C.e_2.r(movesIterator.next());
                            throw null;
                        }
                        movesBatch.clear();
                        moveLists.remove(movesBatch);
                    }
                    if (!changesEmpty) {
                        ArrayList changesBatch = new ArrayList();
                        changesBatch.addAll(changes);
                        ArrayList changeLists = defaultAnimator.k;
                        changeLists.add(changesBatch);
                        changes.clear();
                        if (!removalsEmpty) {
                            C.e_2.r(changesBatch.get(0));
                            throw null;
                        }
                        Iterator changesIterator = changesBatch.iterator();
                        if (changesIterator.hasNext()) {
                            C.e_2.r(changesIterator.next());
                            throw null;
                        }
                        changesBatch.clear();
                        changeLists.remove(changesBatch);
                    }
                    if (!additionsEmpty) {
                        ArrayList additionsBatch = new ArrayList();
                        additionsBatch.addAll(additions);
                        ArrayList additionLists = defaultAnimator.i;
                        additionLists.add(additionsBatch);
                        additions.clear();
                        // Additions are run at once only when no removals, moves or changes are
                        // pending.
                        if (removalsEmpty && movesEmpty && changesEmpty) {
                            Iterator additionsIterator = additionsBatch.iterator();
                            if (additionsIterator.hasNext()) {
                                throw C.e_2.e(additionsIterator);
                            }
                            additionsBatch.clear();
                            additionLists.remove(additionsBatch);
                            return;
                        }
                        Math.max(!movesEmpty ? defaultAnimator.c : 0L, !changesEmpty ? defaultAnimator.d : 0L);
                        additionsBatch.get(0).getClass();
                        throw new ClassCastException();
                    }
                    return;
                }
                return;
            case 11:
                ((StaggeredGridLayoutManager) this.target).J();
                return;
            case 12:
                t0_2 listView = (t0_2) this.target;
                listView.o = null;
                listView.drawableStateChanged();
                return;
            case 13:
                SearchView$SearchAutoComplete autoComplete = (SearchView$SearchAutoComplete) this.target;
                // The keyboard is requested only while i is set, and i is then cleared, so a
                // repeat run does not request it again.
                if (autoComplete.i) {
                    ((InputMethodManager) autoComplete.getContext().getSystemService("input_method")).showSoftInput(autoComplete, 0);
                    autoComplete.i = false;
                    return;
                }
                return;
            case 14:
                ActionMenuView menuView = ((Toolbar) this.target).d;
                if (menuView != null) {
                    n.j presenter = menuView.w;
                    if (presenter != null) {
                        presenter.l();
                        return;
                    }
                    return;
                }
                return;
            // Any kind outside 0 to 14 treats target as a file path. A missing file is skipped
            // silently, and delete failures or exceptions are only logged.
            default:
                String path = (String) this.target;
                try {
                    File file = new File(path);
                    if (file.exists()) {
                        if (file.delete()) {
                            org.maplibre.android.log.Logger.d("Mbgl-FileUtils", "File deleted to save space: ".concat(path));
                            return;
                        } else {
                            org.maplibre.android.log.Logger.e("Mbgl-FileUtils", "Failed to delete file: ".concat(path));
                            return;
                        }
                    }
                    return;
                } catch (Exception e) {
                    org.maplibre.android.log.Logger.e("Mbgl-FileUtils", "Failed to delete file: ", e);
                    return;
                }
        }
    }

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * The kind argument is ignored; this constructor always builds a kind 0 runnable.
     */
    public TaskRunnable(A0.b_2 backend, int kind) {
        this.kind = 0;
        this.target = backend;
    }
}
