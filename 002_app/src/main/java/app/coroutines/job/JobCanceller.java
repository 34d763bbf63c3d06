/*
 * Single-method contract for cancelling a job, given a CancellationException cause.
 */
package app.coroutines.job;

import java.util.concurrent.CancellationException;

public interface JobCanceller {
    void cancel(CancellationException cause);
}
