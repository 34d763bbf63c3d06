package flow.internal;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;

/**
 * A flow that can be fused with a downstream context, capacity and buffer overflow strategy.
 */
public abstract interface FusibleFlow extends Flow {

    /**
     * Returns a flow with the given context, capacity and overflow strategy merged in.
     */
    public Flow fuse(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow);
}
