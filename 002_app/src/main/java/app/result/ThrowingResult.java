/*
 * Failed-validation result. The constructor captures a ValidationException whose message comes
 * from the tag and the rejected value, trims its stack trace and keeps the mode. f() decides what
 * happens when the value is requested: STRICT throws the stored exception, LOG writes the message
 * at debug level and returns null, and QUIET returns null. G returns this object without running
 * the predicate, so later checks in a chain never replace the first failure.
 */
package app.result;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

import kotlin.jvm.functions.Function1;

import collections.ArrayCollection;
import collections.EmptyItems;

import text.Strings;

import errors.GltfException;

import talbevo.cluster.AcListener;

import runtime.TaskTracer;

public final class ThrowingResult extends android.support.v4.media.session.a_2 {
    public final ValidationException error;
    public final ValidationMode mode;
    public final String tag;
    public final Object value;

    public ThrowingResult(Object value, String tag, ValidationLogger logger, ValidationMode validationMode) {
        TaskTracer.requireParameter("value", value);
        this.value = value;
        this.tag = tag;
        this.mode = validationMode;
        String message = i(tag, value);
        TaskTracer.requireParameter("message", message);
        ValidationException trace = new ValidationException(message);
        StackTraceElement[] stackTrace = trace.getStackTrace();
        TaskTracer.requireValue("stackTrace", stackTrace);
        int length = stackTrace.length;
        // The trace keeps only the last length minus 2 frames. This drops index 0 and index 1,
        // which are this constructor and its direct caller, so the trace starts at the code that
        // asked for the check.
        int count = stackTrace.length - 2;
        if (count < 0) {
            count = 0;
        }
        if (count < 0) {
            String text = Strings.surround(count, "Requested element count ", " is less than zero.").toString();
            throw new IllegalArgumentException(text);
        }
        Collection list = EmptyItems.INSTANCE;
        // Traces of one or two frames give count 0 and end up with no frames at all.
        if (count == 0) {
            list = EmptyItems.INSTANCE;
        } else if (count >= length) {
            int size = stackTrace.length;
            if (size == 0) {
                list = EmptyItems.INSTANCE;
            } else if (size == 1) {
                list = AcListener.listOf(stackTrace[0]);
            } else {
                ArrayCollection arrayCollection = new ArrayCollection(stackTrace, false);
                ArrayList arrayList = new ArrayList(arrayCollection);
                list = arrayList;
            }
        } else if (count == 1) {
            // With exactly three frames, count is 1 and only the outermost frame, index 2,
            // survives.
            list = AcListener.listOf(stackTrace[length - 1]);
        } else {
            ArrayList arrayList2 = new ArrayList(count);
            // Example: 10 frames give count 8, and indices 2 through 9 are copied in their
            // original order.
            for (int index = length - count; index < length; index++) {
                arrayList2.add(stackTrace[index]);
            }
            list = arrayList2;
        }
        trace.setStackTrace((StackTraceElement[]) list.toArray(new StackTraceElement[0]));
        this.error = trace;
    }

    @Override
    public final android.support.v4.media.session.a_2 G(String str, Function1 function1) {
        return this;
    }

    @Override
    public final Object f() {
        ValidationMode validationMode = this.mode;
        // getClass() forces a NullPointerException on a null mode before ordinal() is read.
        validationMode.getClass();
        switch (validationMode.ordinal()) {
            case 0:
                // sneakyThrow lets the exception escape without a throws clause. It is the one
                // captured at construction, so its trace points at the failed check rather than at
                // this read.
                throw sneakyThrow(this.error);
            case 1:
                // The message is rebuilt from the tag and the value instead of being read back
                // from the stored exception.
                String message = i(this.tag, this.value);
                TaskTracer.requireParameter("message", message);
                Log.d("f", message);
                return null;
            case 2:
                return null;
            default:
                throw new GltfException(0);
        }
    }

    // Throws the stored exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
