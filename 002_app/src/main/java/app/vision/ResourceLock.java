package app.vision;

import java.util.concurrent.atomic.AtomicReference;

/** Arbitrates the AVM camera between its users ("vision", "camera-preview"): one owner at a time. */
public final class ResourceLock {
    /** The current owner, null when free. */
    public static final AtomicReference<String> owner = new AtomicReference<>();

    private ResourceLock() {}

    /** True when the lock is now held by name (also when it already was). */
    public static boolean tryAcquire(String name) {
        return owner.compareAndSet(null, name) || name.equals(owner.get());
    }

    /** Frees the lock if name holds it; another owner's hold is left alone. */
    public static void release(String name) {
        owner.compareAndSet(name, null);
    }
}
