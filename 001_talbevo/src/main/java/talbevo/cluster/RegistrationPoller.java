/*
 * Seed callback that installs each seed as the AES key and, on success, may schedule a
 * registration poll on the handler. It shares its atomics with every RegistrationPollTask it
 * posts. Polling stops once halReady is set and either every listener is registered or five polls
 * in a row saw no growth.
 */
package talbevo.cluster;

import android.os.Handler;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class RegistrationPoller implements SeedHandler {
        public final AtomicBoolean halReady;
        public final HalDeviceRegistry service;
        public final AtomicInteger stableCount;
        public final AtomicLong lastPollTime;
        public final AtomicBoolean pending;
        public final Handler handler;
        public final AtomicInteger lastCount;
        public final AtomicInteger emptyAttempts;
        public RegistrationPoller(AtomicBoolean halReady, HalDeviceRegistry service,
                             AtomicInteger stableCount, AtomicLong lastPollTime,
                             AtomicBoolean pending, Handler handler,
                             AtomicInteger lastCount, AtomicInteger emptyAttempts) {
            this.halReady = halReady;
            this.service = service;
            this.stableCount = stableCount;
            this.lastPollTime = lastPollTime;
            this.pending = pending;
            this.handler = handler;
            this.lastCount = lastCount;
            this.emptyAttempts = emptyAttempts;
        }
        @Override public void onSeed(byte[] seed) {
            boolean installed = BodyworkRpc.setAesKey(seed);
            // If the key wasn't accepted, no poll is scheduled for this seed.
            if (!installed) {
                DaemonLog.warn("HalApiServiceMain", "k0");
                return;
            }
            // Example: halReady true, allListenersRegistered false and stableCount 5 means no
            // further polls.
            if (halReady.get() && (service.allListenersRegistered || stableCount.get() >= 5)) return;
            long nowReal = SystemClock.elapsedRealtime();
            // Example: prev=20000 and nowReal=29000 gives 9000, so nothing is posted; at
            // nowReal=30000 a poll may be posted.
            long prev = lastPollTime.get();
            // Poll at most once every 10 seconds, and only one poll at a time.
            if (prev == 0 || nowReal - prev >= 10_000L) {
                // compareAndSet keeps at most one task in flight; the task clears pending when it
                // finishes.
                if (pending.compareAndSet(false, true)) {
                    handler.post(new RegistrationPollTask(lastCount, service, emptyAttempts, halReady, stableCount, lastPollTime, pending));
                }
            }
        }
    }
