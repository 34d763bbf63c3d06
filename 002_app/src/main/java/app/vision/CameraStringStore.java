package app.vision;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import app.obrilix.HalDaemonManager;
import app.obrilix.PendingResult;

/**
 * The shell-command half: hidden command templates; nothing keys it in this build, so get() throws ("vault").
 * The other half: the synchronous HAL call over {@link HalDaemonManager#halClient}.
 */
public final class CameraStringStore {
    public static String[] strings;

    public static String get(int index) {
        return EncryptedStrings.lookup(strings, index);
    }

    /** {ok:false, error, value:null}: how a HAL call that did not get a result answers. */
    public static HashMap<String, Object> errorMap(String error) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("ok", Boolean.FALSE);
        map.put("error", error);
        map.put("value", null);
        return map;
    }

    /**
     * Calls device.method(args) on the HAL daemon and waits up to timeoutMs for the answer:
     * {ok:true, error:"", value} or {ok:false, error, value:null}; null when nothing came in time.
     */
    public static Map<String, Object> callHalRpc(String device, String method, JSONObject args, long timeoutMs) {
        HalApiClient client = HalDaemonManager.halClient;
        if (client == null) return errorMap("not connected");
        AtomicReference<Object> result = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        client.callDevice(device, method, args, new PendingResult(result, latch, 3));
        try {
            if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return (Map<String, Object>) result.get();
    }
}
