package talbevo.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BodyworkRpcTest {

    @Test
    public void reflectionBackendRunsUpToTheHiddenStringStoreAndReportsIt() throws Exception {
        HalDeviceRegistry registry = new HalDeviceRegistry(BodyworkRpc.createSystemContext(), new HalEventDispatcher(), null);
        AtomicBoolean ready = new AtomicBoolean(false);
        RegistrationPoller poller = new RegistrationPoller(ready, registry, new AtomicInteger(), new AtomicLong(),
                new AtomicBoolean(), new Handler(Looper.getMainLooper()), new AtomicInteger(), new AtomicInteger());
        poller.onSeed(new byte[16]);
        ShadowLooper.idleMainLooper();
        // Only the gearbox class is named in the clear: it alone registers, and the RPC gate opens.
        assertTrue(ready.get());
        assertEquals("[gearbox]", registry.registeredDevices.toString());
        assertEquals(1, registry.invokeOnDevice("gearbox", "getGearboxAutoModeType", new JSONObject()));
        try {
            registry.invokeOnDevice("ac", "getTemperatureUnit", new JSONObject());
            fail();
        } catch (IllegalStateException e) {
            assertEquals("string store holds no data (index 2)", e.getMessage());
        }
        JSONObject door = (JSONObject) registry.invokeOnDevice("bodywork", "getDoorState", new JSONObject("{\"area\":1}"));
        assertEquals("invoke_failed", door.getString("error"));
        assertTrue(door.getString("message").endsWith("string store holds no data (index 8)"));
    }

    @Test
    public void leavingPowerLevelZeroRunsThePowerOnTaskOnce() {
        AtomicInteger runs = new AtomicInteger();
        BodyworkRpc.powerOnTask = runs::incrementAndGet;
        BodyworkListener listener = new BodyworkListener(new HalEventDispatcher());
        listener.onPowerLevelChanged(0);
        listener.onPowerLevelChanged(0);
        listener.onPowerLevelChanged(2);
        listener.onPowerLevelChanged(3);
        assertEquals(1, runs.get());
        assertFalse(BodyworkRpc.powerLevelZero);
    }
}
