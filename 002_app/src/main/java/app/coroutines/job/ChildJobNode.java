/*
 * Bridges a child job node to a JobCore state object. Select and resume requests are forwarded to
 * it, and cancellation or completion of the node becomes a tryCancelWith call on it. A single
 * close handler can be registered in JobCore's handler slot through an atomic field updater. If
 * the slot already holds the closed marker, the handler runs at once with the close cause.
 */
package app.coroutines.job;

import kotlin.coroutines.context.CoroutineContext;
import app.coroutines.context.SelectInstance;
import app.coroutines.core.CompletedExceptionally;
import app.coroutines.core.CoroutineExceptions;
import app.coroutines.core.JobCancellationException;
import app.coroutines.core.JobNodeBase;
import app.coroutines.core.PendingState;
import app.coroutines.internal.Sentinel;
import app.functions.CancelHandler;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class ChildJobNode extends JobNodeBase implements ChildHandle, JobChannel {
    public final JobCore jobState;

    public ChildJobNode(CoroutineContext parent, JobCore jobState) {
        super(parent, true);
        this.jobState = jobState;
    }

    @Override
    public Object selectResult(SelectInstance select, Object value) {
        return jobState.selectInternal(select, value);
    }

    @Override
    public Object resumeWith(Object result) {
        return jobState.resumeInternal(result);
    }

    @Override
    public void cancelInternal(CancellationException cause) {
        // The state is cancelled with the true flag before the parent is notified of the same
        // cause.
        jobState.tryCancelWith(cause, true);
        notifyParent(cause);
    }

    @Override
    public void onCancelling(Throwable cause, boolean escalate) {
        // When the state does not accept the cancellation and escalate is false, the cause goes to
        // CoroutineExceptions.handleException rather than being lost.
        if (!jobState.tryCancelWith(cause, false) && !escalate) {
            CoroutineExceptions.handleException(job, cause);
        }
    }

    @Override
    public void onCompleted(Object terminalState) {
        // Completion cancels the state with no cause.
        jobState.tryCancelWith(null, false);
    }

    public void registerHandler(CancelHandler handler) {
        JobCore jobState = this.jobState;
        AtomicReferenceFieldUpdater updater;
        // First try to claim the empty slot; the loop repeats only while the slot is still null
        // after a failed swap.
        do {
            updater = JobCore.closeHandlerUpdater;
            if (updater.compareAndSet(jobState, null, handler)) {
                return;
            }
        } while (updater.get(jobState) == null);
        Object current;
        while (true) {
            // Once the slot is non-null, only the closed marker is handled here; any other value
            // falls through to the errors below.
            current = updater.get(jobState);
            Sentinel closed = ChannelMarkers.HANDLER_CLOSED;
            if (current != closed) {
                break;
            }
            // Канал уже закрыт: помечаем обработчик как вызванный и вызываем его сразу.
            Sentinel invoked = ChannelMarkers.HANDLER_INVOKED;
            do {
                // Winning the swap from closed to invoked makes this caller the one that runs the
                // handler; if another thread changed the slot, it is read again.
                if (updater.compareAndSet(jobState, closed, invoked)) {
                    handler.invoke(jobState.getCloseCause());
                    return;
                }
            } while (updater.get(jobState) == closed);
        }
        // Reaching here means the slot holds another handler or the invoked marker, so a second
        // registration is refused with IllegalStateException.
        if (current == ChannelMarkers.HANDLER_INVOKED) {
            throw new IllegalStateException("Another handler was already registered and successfully invoked");
        }
        throw new IllegalStateException(("Another handler is already registered: " + current).toString());
    }

    @Override
    public void cancel(CancellationException cause) {
        Object state = getState();
        // An exceptionally completed state, or a sealed pending one, is already cancelled, so no
        // cause is built.
        if (state instanceof CompletedExceptionally || (state instanceof PendingState && ((PendingState) state).isSealed())) {
            return;
        }
        CancellationException error = cause;
        // A null cause is replaced by a JobCancellationException built from cancellationMessage(),
        // with this node as the job.
        if (cause == null) {
            error = new JobCancellationException(cancellationMessage(), null, this);
        }
        cancelInternal(error);
    }
}
