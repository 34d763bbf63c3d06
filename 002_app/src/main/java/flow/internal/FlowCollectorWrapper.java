/*
 * Collector adapter whose emit pushes each value into a producer scope. It returns the suspension
 * marker unchanged and replaces any other result with Unit.INSTANCE.
 */
package flow.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.channels.ProducerScope;
import kotlinx.coroutines.flow.FlowCollector;

// Forwards emitted values into the producer scope.
public final class FlowCollectorWrapper implements FlowCollector {

    public final ProducerScope collector;

    @Override
    public Object emit(Object value, Continuation continuation) {
        // The scope must be a V1.p_2, or this cast throws a ClassCastException.
        return (((V1.p_2)collector).g.j(continuation, value) == CoroutineSingletons.COROUTINE_SUSPENDED)?
                CoroutineSingletons.COROUTINE_SUSPENDED: Unit.INSTANCE;
    }

    public FlowCollectorWrapper(ProducerScope collector) {
        this.collector = collector;
    }
}
