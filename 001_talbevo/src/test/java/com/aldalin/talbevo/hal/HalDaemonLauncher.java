package com.aldalin.talbevo.hal;

import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Start: runs {@code HalApiServiceMain <tcpPort>} under Robolectric, playing app_process: the
 * main looper Robolectric prepared is cleared so that main() prepares its own, main() runs on a
 * thread of its own, and Robolectric's paused clock follows the real one while it serves.
 */
public final class HalDaemonLauncher {

    public static void main(String[] args) {
        System.setProperty("talbevo.hal.args", String.join(" ", args));
        System.exit(JUnitCore.runClasses(Host.class).wasSuccessful() ? 0 : 2);
    }

    /** The launcher's arguments, as main() received them. */
    public static String[] args() {
        String joined = System.getProperty("talbevo.hal.args", "").trim();
        return joined.isEmpty() ? new String[0] : joined.split(" ");
    }

    /** Plays app_process for a daemon's main; tick runs every 20 ms while it serves. */
    public static void runAsAppProcess(Runnable main, Runnable tick) throws Exception {
        Field mainLooper = Looper.class.getDeclaredField("sMainLooper");
        mainLooper.setAccessible(true);
        mainLooper.set(null, null);
        Thread daemon = new Thread(main, "main");
        daemon.start();
        Instant realStart = Instant.now();
        long fakeStart = SystemClock.uptimeMillis();
        while (daemon.isAlive()) {
            Thread.sleep(20);
            long behind = Duration.between(realStart, Instant.now()).toMillis()
                    - (SystemClock.uptimeMillis() - fakeStart);
            if (behind > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
            tick.run();
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Host {
        @Test
        public void serve() throws Exception {
            String[] args = args();
            runAsAppProcess(() -> HalApiServiceMain.main(args), () -> {});
        }
    }
}
