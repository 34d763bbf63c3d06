/*
 * Channel flow that takes values from an upstream flow. With the default capacity -3 it tries to
 * collect the upstream directly, either in the caller's context or through emitWithContext.
 * Otherwise it falls back to the channel-based collect of ChannelFlow, where collectTo pushes
 * upstream values into the producer scope. Calling create preserves the upstream flow when fuse
 * changes the settings.
 */
package flow.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.ProducerScope;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

// Channel flow that collects from an upstream flow.
public final class ChannelFlowTransform extends ChannelFlow {

    public final Flow flow;
    
    public ChannelFlowTransform(Flow flow, CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
        super(context, capacity, onBufferOverflow);
        this.flow = flow;
    }

    @Override
    public ChannelFlow create(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
        // Only the settings change; the same upstream flow is reused.
        return new ChannelFlowTransform(this.flow, context, capacity, onBufferOverflow);
    }

    public Object collectTo(ProducerScope scope, Continuation continuation) {
        // Upstream values go into the producer scope through a FlowCollectorWrapper. Any result
        // other than suspension becomes Unit.INSTANCE.
        Object result = this.flow.collect((FlowCollector) (new FlowCollectorWrapper(scope)), continuation);
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result: Unit.INSTANCE;
    }

    public Object collect(FlowCollector collector, Continuation continuation) {
        // Only the default capacity -3 allows channel-free collection. Any other capacity always
        // goes through the channel path below.
        if (capacity == -3) {
            CoroutineContext ctx = continuation.getContext();
            CoroutineContext newContext;
            if (!(Boolean) context.fold(Boolean.FALSE, T1.p_2.f)) {
                newContext = ctx.plus(context);
            } else {
                newContext = T1.x_2.a(ctx, context, false);
            }
            // When this check on the merged and current contexts passes, the upstream is collected
            // straight into the given collector.
            if (L1.i_2.a(newContext, ctx))
                return this.flow.collect(collector, continuation) == CoroutineSingletons.COROUTINE_SUSPENDED ? CoroutineSingletons.COROUTINE_SUSPENDED : Unit.INSTANCE;
            // Same dispatcher: collect in the new context without dispatching.
            if (L1.i_2.a(newContext.get(ContinuationInterceptor.Key), ctx.get(ContinuationInterceptor.Key)))
                return ChannelFlowKt.emitWithContext(newContext, !(collector instanceof FlowCollectorWrapper) ? new W1.l_2(collector, continuation.getContext()) : collector, Y1.a_2.k(newContext), new TransformBlock(this, (Continuation) null), continuation) == CoroutineSingletons.COROUTINE_SUSPENDED ? CoroutineSingletons.COROUTINE_SUSPENDED : Unit.INSTANCE;
        }

        // This is the fallback path when neither direct route applies, using the channel-based
        // collection of ChannelFlow.
        return super.collect(collector, continuation) == CoroutineSingletons.COROUTINE_SUSPENDED ? CoroutineSingletons.COROUTINE_SUSPENDED: Unit.INSTANCE;
    }


    public String toString() {
        // This renders the upstream flow, then "->", then the settings from ChannelFlow, for
        // example "upstream -> ChannelFlowTransform[capacity=64]".
        String full = new StringBuilder().append(flow).append(" -> ").append(super.toString()).toString();
        return full;
    }
}
