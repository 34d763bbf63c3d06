package app.obrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import adbd.AdbServer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemHelperTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void runAdbShellReturnsTheShellsOutput() throws Exception {
        try (ServerSocket adbd = AdbServer.start(0)) {
            // The first call has its new key accepted, the second signs in with the kept key.
            for (int i = 0; i < 2; i++) {
                HashMap<String, Object> result = SystemHelper.runAdbShell(context, "127.0.0.1",
                        adbd.getLocalPort(), "echo rotation " + i + "; echo err >&2; exit 3");
                assertEquals(Boolean.TRUE, result.get("ok"));
                assertEquals("rotation " + i + "\nerr\n", result.get("shellOutput"));
            }
        }
    }

    @Test
    public void runAdbShellFailsWithoutAdbd() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        HashMap<String, Object> result = SystemHelper.runAdbShell(context, "127.0.0.1", port, "echo x");
        assertEquals(Boolean.FALSE, result.get("ok"));
        assertFalse(((String) result.get("error")).isEmpty());
    }
}
