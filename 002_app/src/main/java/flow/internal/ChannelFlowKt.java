/*
 * Static helpers for channel flows. The helper emitWithContext runs a two-argument block with a
 * context's thread state swapped in, and it always restores that state afterwards. The fuse helper
 * fills in default arguments from a bit mask and then delegates to the flow's own fuse.
 */
package flow.internal;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;

public abstract class ChannelFlowKt {

    public final static P0.e_2 NULL = new P0.e_2("NULL", 7);

    // Runs the block with the given context's thread state installed, restoring it afterwards.
    public static Object emitWithContext(CoroutineContext context, Object tpr, Object threadContextInBody, Function2 block, Continuation continuation) {
        Object restoreState = Y1.a_2.l(context, threadContextInBody);
        Object lr;
        try {
            // The wrapper reports the new context to the block, but it resumes the caller's
            // continuation.
            SafeCollectorWrapper safe = new SafeCollectorWrapper(continuation, context);
            if ( block != null) {
                L1.t_2.a(2, block);
                lr = block.invoke(tpr, safe);
            } else {
                lr =  a.a_2.X(block, tpr, safe);
            }
        } finally {
            // The restore sits in finally, so thread state is put back whether the block returns,
            // suspends or throws.
            Y1.a_2.f(context, restoreState);
        }
        // This check runs after the restore, so a suspended block leaves no swapped-in state
        // behind.
        if (lr == CoroutineSingletons.COROUTINE_SUSPENDED) {
            L1.i_2.e("frame", continuation);
        }
        return lr;
    }


    public static Flow fuse(FusibleFlow flow, U1.c_2 ctx, int capacity, BufferOverflow onBufferOverflow, int mask) {

        // Each mask bit selects a default: 1 gives EmptyCoroutineContext, 2 gives capacity -3 and
        // 4 gives SUSPEND. For example, mask 6 keeps ctx but uses -3 and SUSPEND.
        return flow.fuse(
                ((mask & 1) != 0) ?
                        EmptyCoroutineContext.INSTANCE :
                        ctx,
                ((mask & 2) != 0) ?
                        -3 :
                        capacity,
                ((mask & 4) != 0) ?
                        BufferOverflow.SUSPEND :
                        onBufferOverflow
        );
    }
}
