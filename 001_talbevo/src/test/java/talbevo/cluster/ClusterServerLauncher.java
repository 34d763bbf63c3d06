package talbevo.cluster;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.aldalin.talbevo.hal.HalDaemonLauncher;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Start: runs {@code ClusterServer <tcpPort>} under Robolectric as HalDaemonLauncher runs the HAL
 * daemon, on a head unit with a cluster display (1920x720). It prints the server's log and each
 * activity the server starts, with its display and bounds.
 */
public final class ClusterServerLauncher {

    public static void main(String[] args) {
        System.setProperty("talbevo.hal.args", String.join(" ", args));
        System.exit(JUnitCore.runClasses(Host.class).wasSuccessful() ? 0 : 2);
    }

    /** SystemClock.sleep waits in real time (Robolectric's advances its clock at once), so the watchdog keeps time. */
    @Implements(SystemClock.class)
    public static class RealSleepClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = RealSleepClock.class)
    public static final class Host {
        @Test
        public void serve() throws Exception {
            String[] args = HalDaemonLauncher.args();
            ShadowLog.stream = System.out;
            ShadowDisplayManager.addDisplay("w1920dp-h720dp");
            // The app is installed on the head unit, as on the car, so that its package resolves to its launch activity.
            ComponentName app = new ComponentName("com.aldalin.talbevo", "com.aldalin.talbevo.MainActivity");
            ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            packages.addActivityIfNotPresent(app);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(app, launcher);
            Runnable printStarted = () -> {
                IntentForResult started;
                while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
                    ActivityOptions options = ActivityOptions.fromBundle(started.options);
                    System.out.println("started " + started.intent.getComponent().flattenToShortString()
                            + " on display " + options.getLaunchDisplayId() + " bounds " + options.getLaunchBounds());
                }
            };
            // The watchdog's restore is followed by exit(0): print what it started on the way out.
            Runtime.getRuntime().addShutdownHook(new Thread(printStarted));
            HalDaemonLauncher.runAsAppProcess(() -> ClusterServer.main(args), printStarted);
        }
    }
}
