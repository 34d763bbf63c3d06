/*
 * Lazily builds the shared TaskExecutor with double-checked locking on the class object, so
 * concurrent first callers store at most one instance in the field. Because the field is volatile,
 * the unsynchronized fast path sees a fully built object. The constructor's integer picks the
 * construction branch.
 */
package app.concurrency;

import talbevo.cluster.AcListener;

import java.util.concurrent.Executors;

public final class TaskExecutor extends AcListener {

    public static volatile TaskExecutor instance;
    public final Object lock;

    public static TaskExecutor getInstance() {
        // The volatile field is read once into a local, so the null check and the return see the
        // same value.
        TaskExecutor taskExecutor = instance;
        if (taskExecutor != null) {
            return taskExecutor;
        }
        synchronized (TaskExecutor.class) {
            try {
                if (instance == null) {
                    instance = new TaskExecutor(0);
                }
            } catch (Throwable th) {
                throw th;
            }
        }
        return instance;
    }

    public TaskExecutor(int variant) {
        switch (variant) {
            case 1:
                this.lock = new Object();
                Executors.newFixedThreadPool(4, new AdbShell());
                break;
            default:
                this.lock = new TaskExecutor(1);
                break;
        }
    }
}
