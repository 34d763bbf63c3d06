/*
 * Supplies the log timestamp pattern in the US locale and builds a new SimpleDateFormat on each
 * get, because that class holds mutable state; kind is not read.
 */
package app.vision;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.function.Supplier;

/** Kind 0: the log timestamp format. */
public final class DateFormatSupplier implements Supplier<Object> {
    public final int kind;

    public DateFormatSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public Object get() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    }
}
