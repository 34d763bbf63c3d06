/*
 * Contract for passing a result, or a value for a select clause, to a waiter.
 */
package app.coroutines.job;

import app.coroutines.context.SelectInstance;

public interface ResultAwaiter {
    Object resumeWith(Object result);

    Object selectResult(SelectInstance select, Object value);
}
