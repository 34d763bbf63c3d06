/*
 * Couples a payload with a CountDownLatch so that a waiting thread blocks until complete is
 * called. Each call counts the latch down once. Only kinds above 2 write anything before releasing
 * the waiter.
 */
package app.obrilix;

import app.vision.CameraStringStore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Latch-backed completion callback. For kinds above 2 the payload is an
 * AtomicReference that receives an error map built from the message.
 */
public final class PendingResult {
    public final int kind;
    /**
     * Kinds 0 to 2 never read this field; for other kinds it must be an AtomicReference to a map,
     * or complete throws ClassCastException.
     */
    public final Serializable result;
    public final CountDownLatch latch;

    public PendingResult(Serializable payload, CountDownLatch latch, int kind) {
        this.kind = kind;
        this.result = payload;
        this.latch = latch;
    }

    /**
     * err is ignored for kinds 0 to 2.
     */
    public final void complete(String err) {
        switch (kind) {
            case 0: {
                latch.countDown();
                return;
            }
            case 1: {
                latch.countDown();
                return;
            }
            case 2: {
                latch.countDown();
                return;
            }
            default: {
                final AtomicReference<HashMap<String, Object>> error =
                        (AtomicReference<HashMap<String, Object>>) this.result;
                final HashMap<String, Object> errorMap = CameraStringStore.errorMap(err);
                // The map is set before countDown, because the latch makes writes made before the
                // count-down visible to a thread that returns from await.
                error.set(errorMap);
                latch.countDown();
                return;
            }
        }
    }
}
