/*
 * Base class for flows whose settings are a coroutine context, a buffer capacity and an overflow
 * strategy. Calling fuse merges a downstream request into these settings and builds a new instance
 * through the subclass's create only when something changed. Calling collect wraps the collector
 * in a CollectBlock and runs it with a scope built from the caller's continuation. The toString
 * method lists only the settings that differ from their defaults.
 */
package flow.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.ProducerScope;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

import java.util.ArrayList;

public abstract class ChannelFlow implements FusibleFlow {

    public final CoroutineContext context;
    public final int capacity;
    public final BufferOverflow onBufferOverflow;

    /**
     * Collects the flow into the given {@link ProducerScope}.
     */
    public abstract Object collectTo(ProducerScope scope, Continuation continuation);

    public abstract ChannelFlow create(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow);

    public ChannelFlow(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
        this.context = context;
        this.capacity = capacity;
        this.onBufferOverflow = onBufferOverflow;
    }

    @Override
    public Object collect(FlowCollector collector, Continuation continuation) {
        // The CollectBlock gets this flow and the downstream collector. Any result other than
        // COROUTINE_SUSPENDED is replaced with Unit.INSTANCE, so callers see only suspension or
        // completion.
        CollectBlock block = new CollectBlock(collector, this, (Continuation) null);
        Y1.t_2 scope = new Y1.t_2(continuation, continuation.getContext());
        Object result = u2.b_2.K(scope, scope, block);
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    @Override
    public final Flow fuse(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
        // The existing context goes on the right of plus, so its elements override requested
        // elements that have the same key.
        CoroutineContext newContext = context.plus(this.context);
        BufferOverflow overflow;
        int newCapacity;
        // -3 and -2 are special capacities that defer to the other side; other values add up.
        if (onBufferOverflow == BufferOverflow.SUSPEND) {
            // Because -3 on this side is checked first, this.capacity -3 with a requested -2
            // yields -2. Likewise, this.capacity 8 with a requested -3 keeps 8.
            if (this.capacity == -3) {
                newCapacity = capacity;
                overflow = this.onBufferOverflow;
            } else if (capacity == -3) {
                newCapacity = this.capacity;
                overflow = this.onBufferOverflow;
            } else if (this.capacity == -2) {
                newCapacity = capacity;
                overflow = this.onBufferOverflow;
            } else if (capacity == -2) {
                newCapacity = this.capacity;
                overflow = this.onBufferOverflow;
            } else {
                // Ordinary capacities are summed; for example, this.capacity 10 and a requested 5
                // give 15, keeping this flow's overflow strategy.
                newCapacity = this.capacity + capacity;
                // A negative sum, for example Integer.MAX_VALUE + 1 wrapping around, is clamped to
                // Integer.MAX_VALUE.
                if (newCapacity < 0) {
                    newCapacity = Integer.MAX_VALUE;
                    overflow = this.onBufferOverflow;
                } else {
                    overflow = this.onBufferOverflow;
                }
            }
        } else {
            // A non-SUSPEND request replaces both the capacity and the overflow strategy outright.
            newCapacity = capacity;
            overflow = onBufferOverflow;
        }
        // This instance is returned unchanged unless one of the three checks calls for a new one.
        // A new one comes from create, which each subclass implements to copy its own state.
        if ((!L1.i_2.a(newContext, this.context)) || newCapacity != this.capacity || overflow != this.onBufferOverflow) {
            return this.create(newContext, newCapacity, overflow);
        }
        return this;
    }


    @Override
    public String toString()
    {
        // Default values are left out: EmptyCoroutineContext, capacity -3 and SUSPEND. With all
        // three at their defaults, the brackets are empty.
        ArrayList params = new ArrayList(4);
        if (context != EmptyCoroutineContext.INSTANCE)
            params.add("context=" + context);
        if (capacity != -3)
            params.add("capacity=" + capacity);
        if (onBufferOverflow != BufferOverflow.SUSPEND)
            params.add("onBufferOverflow=" + onBufferOverflow);
        return getClass().getSimpleName() + '[' + y1.i_2.e0(params, ", ", null, null, null, 62) + ']';
    }
}
