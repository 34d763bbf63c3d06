package talbevo.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.graphics.Rect;
import android.view.Display;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class ClusterServerTest {
    static final String CLUSTER_ACTIVITY = "com.aldalin.talbevo/.TalbevoClusterActivity";

    ClusterServer server;
    Socket socket;
    DataInputStream in;
    DataOutputStream out;

    /** The server's accept loop on a free loopback port, and a client connected to it. */
    void connect() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) { port = probe.getLocalPort(); }
        server = new ClusterServer(port, BodyworkRpc.createSystemContext());
        new Thread(new ClusterServerTask(server, 0)).start();
        for (int i = 0; socket == null; i++) {
            try { socket = new Socket("127.0.0.1", port); } catch (IOException e) { if (i > 100) throw e; Thread.sleep(50); }
        }
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    IntentForResult nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
    }

    @Test
    public void launchOnClusterStartsTheTargetInsideTheOverscanAndGetStatusReportsTheDisplay() throws Exception {
        int clusterId = ShadowDisplayManager.addDisplay("w1920dp-h720dp");
        connect();
        out.writeByte(1); out.writeInt(2);
        out.writeByte(6); out.writeShort(10); out.writeShort(20);
        out.writeByte(3); out.writeUTF(CLUSTER_ACTIVITY); out.writeShort(5); out.writeShort(0);
        out.writeByte(0);
        out.writeByte(7);
        out.flush();
        assertTrue(in.readBoolean());
        assertTrue(in.readBoolean());
        assertTrue(in.readBoolean());
        // The heartbeat answers nothing: the next bytes are getStatus's.
        assertTrue(in.readBoolean());
        assertEquals(clusterId, in.readInt());
        assertEquals(1920, in.readInt());
        assertEquals(720, in.readInt());

        IntentForResult started = nextStarted();
        assertEquals(CLUSTER_ACTIVITY, started.intent.getComponent().flattenToShortString());
        ActivityOptions options = ActivityOptions.fromBundle(started.options);
        assertEquals(clusterId, options.getLaunchDisplayId());
        assertEquals(new Rect(15, 20, 1905, 700), options.getLaunchBounds());
    }

    @Test
    public void moveToMainAndMoveToDisplayStartTheTargetOnThoseDisplays() throws Exception {
        int clusterId = ShadowDisplayManager.addDisplay("w800dp-h480dp");
        connect();
        out.writeByte(5); out.writeUTF(CLUSTER_ACTIVITY);
        out.writeByte(8); out.writeInt(clusterId); out.writeShort(0); out.writeShort(0); out.writeUTF(CLUSTER_ACTIVITY);
        out.writeByte(8); out.writeInt(77); out.writeShort(0); out.writeShort(0); out.writeUTF(CLUSTER_ACTIVITY);
        out.flush();
        assertTrue(in.readBoolean());
        assertTrue(in.readBoolean());
        assertFalse(in.readBoolean());
        // Last started first.
        assertEquals(clusterId, ActivityOptions.fromBundle(nextStarted().options).getLaunchDisplayId());
        assertEquals(Display.DEFAULT_DISPLAY, ActivityOptions.fromBundle(nextStarted().options).getLaunchDisplayId());
    }

    @Test
    public void withoutAClusterDisplayNothingStartsAndAnUnknownOpcodeEndsTheConnection() throws Exception {
        connect();
        out.writeByte(1); out.writeInt(0);
        out.writeByte(3); out.writeUTF(CLUSTER_ACTIVITY); out.writeShort(0); out.writeShort(0);
        out.writeByte(7);
        out.writeByte(99);
        out.flush();
        assertFalse(in.readBoolean());
        assertFalse(in.readBoolean());
        assertFalse(in.readBoolean());
        assertEquals(-1, in.readInt());
        in.readLong();
        assertEquals(-1, in.read());
        assertNull(nextStarted());
    }

    @Test
    public void heartbeatTimeoutRestoresTheClusterThenExits() throws Exception {
        ShadowDisplayManager.addDisplay("w800dp-h480dp");
        connect();
        out.writeByte(1); out.writeInt(0);
        out.writeByte(4); out.writeUTF(CLUSTER_ACTIVITY); out.writeShort(0); out.writeShort(0);
        out.flush();
        assertTrue(in.readBoolean() && in.readBoolean() && server.active);
        nextStarted();

        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            // Robolectric's SystemClock.sleep advances its clock at once: the watchdog times out now.
            new ClusterServerTask(server, 1).run();
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        assertFalse(server.active);
        assertEquals(Display.DEFAULT_DISPLAY, ActivityOptions.fromBundle(nextStarted().options).getLaunchDisplayId());
    }
}
