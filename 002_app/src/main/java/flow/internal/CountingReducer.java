/*
 * Fold function that adds one per element. Folding a context from 0 gives its element count; for
 * example, a context with two elements goes 0, then 1, then 2.
 */
package flow.internal;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

// Counts context elements: (count, element) -> count + 1.
public final class CountingReducer extends Lambda implements Function2 {

    public final static CountingReducer INSTANCE = new CountingReducer(2);

    public Object invoke(Object acc, Object it) {
        // The accumulator must be a Number, or the cast throws a ClassCastException.
        return ((Number) acc).intValue() + 1;
    }

    public CountingReducer(int arity) {
        super(arity);
    }
}
