package com.aldalin.talbevo.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import talbevo.cluster.ApiTcpServer;
import talbevo.cluster.DaemonTask;
import talbevo.cluster.HalEventDispatcher;

@RunWith(RobolectricTestRunner.class)
public class HalApiServiceMainTest {

    @Test
    public void servesPingAndCarCallsOnLoopback() throws Exception {
        try (DaemonClient c = new DaemonClient()) {
            String pong = c.call("sys", "ping", null).getString("value");
            assertTrue(pong, pong.matches("pong:\\w+:r1"));
            assertEquals(0, c.call("ac", "setSeatHeatingState", "{\"seatId\":3,\"state\":2}").getInt("value"));
            assertEquals(2, c.call("ac", "getSeatHeatingState", "{\"seatId\":3}").getInt("value"));
            assertEquals("[1,2]", c.call("pm2p5", "getPM2p5Level", null).get("value").toString());
            assertEquals(250, c.call("tyre", "getTyrePressureValue", "{\"area\":4}").getInt("value"));
            assertEquals("not_available", c.call("bodywork", "setSunshadeState", "{}")
                    .getJSONObject("value").getString("error"));
        }
    }

    @Test
    public void unknownDeviceMethodOrMissingArgsAnswerAnErrorFrame() throws Exception {
        try (DaemonClient c = new DaemonClient()) {
            assertEquals("IllegalArgumentException: unknown dl5 device: door", c.call("door", "open", null).getString("error"));
            assertEquals("NoSuchMethodException: dl5 speed: getGear", c.call("speed", "getGear", null).getString("error"));
            assertEquals("error", c.call("ac", "setAcWindLevel", "{\"level\":2}").getString("type"));
        }
    }

    @Test
    public void subscriberGetsSnapshotThenEventsOfItsSetCallsAndNothingAfterUnsubscribe() throws Exception {
        try (DaemonClient c = new DaemonClient()) {
            String topics = "[\"ac.onAcWindLevelChanged\",\"speed.onSpeedChanged\","
                    + "\"bodywork.onWindowOpenPercentChanged\",\"pm2p5.onPM2p5ValueChanged\"]";
            c.send("{\"type\":\"subscribe\",\"topics\":" + topics + "}");
            List<String> snapshot = new ArrayList<>();
            for (JSONObject e : c.drainEvents(500)) snapshot.add(e.getString("topic"));
            assertTrue(snapshot.toString(), snapshot.containsAll(Arrays.asList(
                    "ac.onAcWindLevelChanged", "speed.onSpeedChanged", "pm2p5.onPM2p5ValueChanged")));

            c.call("ac", "setAcWindLevel", "{\"setSource\":1,\"level\":6}");
            c.call("bodywork", "setWindowTargetPercent", "{\"area\":3,\"percent\":55}");
            List<JSONObject> events = c.drainEvents(300);
            assertEquals("{\"level\":6}", events.get(0).getJSONObject("data").toString());
            assertEquals("pm2p5.onPM2p5ValueChanged", events.get(1).getString("topic"));
            assertEquals(55, events.get(4).getJSONObject("data").getInt("percent"));
            assertEquals(6, events.size());

            c.send("{\"type\":\"unsubscribe\",\"topics\":" + topics + "}");
            c.call("ac", "setAcWindLevel", "{\"setSource\":1,\"level\":2}");
            assertEquals(0, c.drainEvents(300).size());
        }
    }

    @Test
    public void stopEndsABlockedAcceptLoopAndFreesThePort() throws Exception {
        // The daemon first, so ApiTcpServer's main handler is bound to the daemon's looper.
        DaemonClient.daemonPort();
        int port;
        try (ServerSocket probe = new ServerSocket(0)) { port = probe.getLocalPort(); }
        ApiTcpServer server = new ApiTcpServer(port, null, new HalEventDispatcher(), new AtomicBoolean(), null);
        server.running = true;
        Thread accept = new Thread(new DaemonTask(server, 2));
        accept.start();
        DaemonClient client = null;
        for (int i = 0; client == null; i++) {
            try { client = new DaemonClient(port); } catch (IOException e) { if (i > 100) throw e; Thread.sleep(50); }
        }
        // A ping answered means the client was accepted and the loop is back in accept.
        assertEquals("1", client.call("sys", "ping", null).getString("id"));
        client.close();
        server.stop();
        accept.join(5000);
        assertFalse(accept.isAlive());
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
    }

    @Test
    public void pumpOutlivesAThrowingTaskAndRepublishesTheGearboxMode() throws Exception {
        HalEventDispatcher hub = new HalEventDispatcher();
        AtomicBoolean ranAfter = new AtomicBoolean();
        Thread pump = new Thread(() -> {
            Looper.prepare();
            // Queued before the pump runs: a looper that has thrown takes no new messages here.
            Handler handler = new Handler(Looper.myLooper());
            handler.post(() -> { throw new IllegalStateException("boom"); });
            handler.post(() -> ranAfter.set(true));
            handler.post(() -> Looper.myLooper().quit());
            HalApiServiceMain.loopWithRecovery(hub);
        });
        pump.start();
        pump.join(5000);
        assertTrue(ranAfter.get());
        assertEquals("{\"level\":1}",
                hub.lastPayloads.get("gearbox.onGearboxAutoModeTypeChanged").values().iterator().next().toString());
    }
}
