package talbevo.cluster;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The daemons write their log file while the marker of the app's debug-log switch is there. */
@RunWith(RobolectricTestRunner.class)
public class DaemonLogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void daemonLogsToItsFileWhileTheAppsMarkerIsThere() throws Exception {
        String root = DaemonLog.storageRoots[0];
        DaemonLog.storageRoots[0] = tmp.getRoot().getPath();
        try {
            File log = new File(tmp.getRoot(), "Talbevo/talbevo_hal_service_log.txt");
            DaemonLog.lastCheckMillis = 0;
            DaemonLog.info("HalApiService", "before");
            assertFalse(log.exists());
            assertTrue(new File(tmp.getRoot(), "Talbevo").mkdirs()
                    && new File(tmp.getRoot(), "Talbevo/.helper_file_logging").createNewFile());
            DaemonLog.lastCheckMillis = 0; // the marker is looked for again every 5 s
            DaemonLog.info("HalApiService", "after");
            assertTrue(Files.readString(log.toPath()).endsWith("[I] [HalApiService] after\n"));
        } finally {
            DaemonLog.storageRoots[0] = root;
            DaemonLog.lastCheckMillis = 0;
        }
    }
}
