/*
 * Shared continuation that reports an empty context and discards whatever result it is resumed
 * with.
 */
package flow.internal;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

// Continuation with an empty context that ignores its result.
public final class NoOpContinuation implements Continuation {

    public final CoroutineContext getContext() {
        return EmptyCoroutineContext.INSTANCE;
    }

    /**
     * Both values and exceptions are dropped, and nothing is rethrown.
     */
    public final void resumeWith(Object result) {
    }

    public static final NoOpContinuation INSTANCE = new NoOpContinuation();
}
