package talbevo.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HalEventDispatcherTest {

    @Test
    public void lateSubscriberGetsOneStickyPayloadPerAreaButNoPassingEvents() throws Exception {
        HalEventDispatcher hub = new HalEventDispatcher();
        try (ServerSocket server = new ServerSocket(0, 1, null); Socket peer = new Socket("127.0.0.1", server.getLocalPort())) {
            ClientConnection conn = new ClientConnection(server.accept(), null, hub, null, null);
            hub.dispatch("tyre.onTyrePressureValueChanged", new JSONObject("{\"area\":1,\"value\":230}"), true);
            hub.dispatch("tyre.onTyrePressureValueChanged", new JSONObject("{\"area\":1,\"value\":231}"), true);
            hub.dispatch("tyre.onTyrePressureValueChanged", new JSONObject("{\"area\":2,\"value\":240}"), true);
            hub.dispatch("light.onLightOn", new JSONObject("{\"type\":4}"), false);
            hub.subscribe(conn, new JSONArray("[\"tyre.onTyrePressureValueChanged\",\"light.onLightOn\"]"));
            hub.dispatch("light.onLightOn", new JSONObject("{\"type\":5}"), false);

            DataInputStream in = new DataInputStream(peer.getInputStream());
            assertEquals("{\"area\":1,\"value\":231}", BodyworkRpc.readJsonMessage(in).getJSONObject("data").toString());
            assertEquals("{\"area\":2,\"value\":240}", BodyworkRpc.readJsonMessage(in).getJSONObject("data").toString());
            assertEquals("{\"type\":\"event\",\"topic\":\"light.onLightOn\",\"data\":{\"type\":5}}",
                    BodyworkRpc.readJsonMessage(in).toString());
        }
    }

    @Test
    public void disconnectRemovesTheClientFromEveryTopic() throws Exception {
        HalEventDispatcher hub = new HalEventDispatcher();
        try (ServerSocket server = new ServerSocket(0, 1, null)) {
            Socket peer = new Socket("127.0.0.1", server.getLocalPort());
            ClientConnection conn = new ClientConnection(server.accept(), null, hub, null, null);
            Thread reader = new Thread(conn);
            reader.start();
            byte[] frame = "{\"type\":\"subscribe\",\"topics\":[\"speed.onSpeedChanged\"]}".getBytes(StandardCharsets.UTF_8);
            DataOutputStream out = new DataOutputStream(peer.getOutputStream());
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
            for (int i = 0; i < 100 && hub.subscribers.isEmpty(); i++) Thread.sleep(20);
            assertTrue(hub.subscribers.get("speed.onSpeedChanged").contains(conn));

            peer.close();
            reader.join(5000);
            assertTrue(hub.subscribers.get("speed.onSpeedChanged").isEmpty());
        }
    }
}
