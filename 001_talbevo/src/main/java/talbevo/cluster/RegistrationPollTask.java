/*
 * Runs one poll of device listener registration on the handler that RegistrationPoller posts it
 * to. It registers listeners, counts empty results in a row, primes snapshots and sets halReady on
 * the first successful poll (or the fifth empty one), and primes again whenever the listener count
 * grows. All counters are atomics shared with the poller. Clearing pending and recording the poll
 * time at the end lets the poller post the next poll no sooner than ten seconds later. When every
 * listener is registered, both are left unchanged.
 */
package talbevo.cluster;

import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class RegistrationPollTask implements Runnable {
            public final AtomicInteger lastCount;
            public final HalDeviceRegistry service;
            public final AtomicInteger emptyAttempts;
            public final AtomicBoolean halReady;
            public final AtomicInteger stableCount;
            public final AtomicLong lastPollTime;
            public final AtomicBoolean pending;
            public RegistrationPollTask(AtomicInteger lastCount, HalDeviceRegistry service,
                       AtomicInteger emptyAttempts, AtomicBoolean halReady,
                       AtomicInteger stableCount, AtomicLong lastPollTime,
                       AtomicBoolean pending) {
                this.lastCount = lastCount;
                this.service = service;
                this.emptyAttempts = emptyAttempts;
                this.halReady = halReady;
                this.stableCount = stableCount;
                this.lastPollTime = lastPollTime;
                this.pending = pending;
            }
            @Override public void run() {
                try {
                    // Read before registering, so growth is measured against the previous poll's
                    // count.
                    int prevCount = lastCount.get();
                    int n = service.registerAllListeners();
                    if (n == 0) {
                        // Example: empty polls one to four throw, and the catch below records the
                        // time and clears pending so a retry can follow. On the fifth empty poll
                        // the task goes on with n=0.
                        int attempts = emptyAttempts.incrementAndGet();
                        // After five empty attempts, open the RPC gate anyway.
                        if (attempts < 5) {
                            throw new IllegalStateException("no BYD device listeners registered (backend not up yet?)");
                        }
                        DaemonLog.warn("HalApiServiceMain", "no listeners after " + attempts + " attempts; opening RPC gate for polled RPCs anyway");
                    } else {
                        // After a non-empty result, a later empty run again needs five fresh
                        // attempts before it falls through.
                        emptyAttempts.set(0);
                    }
                    boolean grew = n > prevCount;
                    lastCount.set(n);
                    // halReady is set only after the first priming returns; if priming throws, the
                    // flag stays false and the next poll tries again.
                    if (!halReady.get()) {
                        service.primeInitialSnapshots();
                        halReady.set(true);
                        DaemonLog.info("HalApiServiceMain", "k1");
                    } else if (grew) {
                        // More listeners registered since the last poll: prime snapshots again.
                        service.primeInitialSnapshots();
                    }
                    // stableCount counts polls in a row without growth. Example: counts of 3, 3,
                    // 3, 3, 3 after growing to 3 bring it to 5, at which point the poller stops
                    // scheduling once halReady is set.
                    if (!service.allListenersRegistered) {
                        if (grew) stableCount.set(0);
                        else stableCount.incrementAndGet();
                        lastPollTime.set(SystemClock.elapsedRealtime());
                        pending.set(false);
                        DaemonLog.warn("HalApiServiceMain", "k2 n=" + n);
                    }
                } catch (Throwable t) {
                    Log.e("HalApiServiceMain", "k3", t);
                    DaemonLog.writeLog("E", "HalApiServiceMain", "k3", t);
                    lastPollTime.set(SystemClock.elapsedRealtime());
                    pending.set(false);
                }
            }
        }
