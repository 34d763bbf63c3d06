/*
 * Fold function that compares each element of an emitting context with the element under the same
 * key in the collector's context. It adds one to the count for each match. A non-Job mismatch
 * returns Integer.MIN_VALUE, and a Job that does not lead to the expected job throws an
 * IllegalStateException.
 */
package flow.internal;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.ChildHandle;
import kotlinx.coroutines.Job;

// Checks each element of the emitting context against the collector's context.
public final class ParentCheckReducer extends Lambda implements Function2 {

    public final CollectorScope child;

    public ParentCheckReducer(CollectorScope exp) {
        super(2);
        this.child = exp;
    }

    public Object invoke(Object acc, Object it) {
        // This stays Integer.MIN_VALUE for a non-Job element that is not the identical object, so
        // a single mismatch pulls the running count far below any real element count.
        int anc = Integer.MIN_VALUE;
        CoroutineContext.Element elem = (CoroutineContext.Element)it;
        CoroutineContext.Key key = elem.getKey();
        Object expTC = child.context.get(key);
        if (key != Job.Key ){
           if (((Object)elem)==expTC)  { anc = ((Number)acc).intValue() + 1; }
        } else {
            Job exp = (Job)expTC;
            Job job = (Job)elem;
            // Walk up through scope coroutines until the expected job is reached.
            while (job != null) {
                // The walk stops at the expected job or at the first job that is not a Y1.t_2.
                // Each step moves to the parent through the job's child handle.
                if (job == exp || !(job instanceof Y1.t_2)) {
                    break;
                }
                ChildHandle handle = (ChildHandle) T1.e0_2.e.get((T1.e0_2) job);
                job = handle != null ? handle.getParent() : null;
            }
            if (job == exp)
                anc = exp != null? ((Number)acc).intValue() + 1: ((Number)acc).intValue();
            // This is reached only when the walk ended on a different job, including a null
            // parent.
            if (job != exp ) { throw new IllegalStateException(("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " + job + ", expected child of " + exp + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'").toString()); }
        }
        return anc;
    }
}
