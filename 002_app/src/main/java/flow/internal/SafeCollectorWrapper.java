/*
 * Continuation that reports a fixed context of its own and sends every result to a delegate
 * continuation. It also exposes the delegate as a D1.d_2 when the delegate is one.
 */
package flow.internal;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

// Continuation that runs in the given context and resumes the delegate.
public final class SafeCollectorWrapper implements Continuation, D1.d_2 {

    public final Continuation delegate;
    public final CoroutineContext context;

    @Override
    public D1.d_2 b() {
        Continuation continuation = this.delegate;
        // This returns null when the delegate is not a D1.d_2.
        D1.d_2 coroutineFrame = continuation instanceof D1.d_2 ? (D1.d_2) continuation: null;
        return coroutineFrame;
    }

    @Override
    public CoroutineContext getContext() {
        // This is the given context, not the delegate's, so code running under this continuation
        // sees the context it was built with.
        return this.context;
    }

    @Override
    public void resumeWith(Object result) {
        this.delegate.resumeWith(result);
    }

    public SafeCollectorWrapper(Continuation delegate, CoroutineContext context) {
        this.delegate = delegate;
        this.context = context;
    }
}
