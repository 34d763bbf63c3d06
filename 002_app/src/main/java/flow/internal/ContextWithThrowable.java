/*
 * Coroutine context that holds a throwable and forwards all four context operations to a wrapped
 * context. Lookups and folds therefore see only the wrapped context's elements.
 */
package flow.internal;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

// Coroutine context that carries a throwable and delegates everything else.
public final class ContextWithThrowable implements CoroutineContext {
    public final Throwable throwable;
    public final CoroutineContext delegate;
    public ContextWithThrowable(CoroutineContext delegate, Throwable throwable) {
        this.throwable = throwable;
        this.delegate = delegate;
    }
    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        // The result comes from the delegate, so the throwable is not carried into the returned
        // context.
        return delegate.minusKey(key);
    }

    @Override
    public CoroutineContext.Element get(CoroutineContext.Key key) {
        return delegate.get(key);
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        return delegate.fold(initial, operation);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        // The sum is built from the delegate alone, so the throwable is not part of the combined
        // context.
        return delegate.plus(context);
    }

}
