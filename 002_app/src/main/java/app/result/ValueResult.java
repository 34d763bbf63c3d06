/*
 * Successful validation result holding a non-null value. G runs the predicate on the value: true
 * keeps this result, while false replaces it with a ThrowingResult carrying the tag, value and
 * mode, so later reads follow that mode. f() returns the value.
 */
package app.result;

import kotlin.jvm.functions.Function1;

import runtime.TaskTracer;

public final class ValueResult extends android.support.v4.media.session.a_2 {
    public final ValidationMode mode;
    public final Object value;
    public final ValidationLogger fallback;

    public ValueResult(Object value, ValidationMode validationMode, ValidationLogger logger) {
        TaskTracer.requireParameter("value", value);
        this.value = value;
        this.mode = validationMode;
        this.fallback = logger;
    }

    @Override
    public final android.support.v4.media.session.a_2 G(String str, Function1 function1) {
        Object obj = this.value;
        if (((Boolean) function1.invoke(obj)).booleanValue()) {
            return this;
        }
        return new ThrowingResult(obj, str, fallback, mode);
    }

    @Override
    public final Object f() {
        return this.value;
    }

}
