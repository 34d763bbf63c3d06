/*
 * Gives each thread its own SimpleDateFormat, built lazily by the given supplier on that thread's
 * first get.
 */
package talbevo.cluster;

import java.text.SimpleDateFormat;
import java.util.function.Supplier;

public final class DateFormatThreadLocal extends ThreadLocal<SimpleDateFormat> {
            public final Supplier<SimpleDateFormat> factory;
            public DateFormatThreadLocal(DateFormatSupplier factory) { this.factory = factory; }
            @Override public SimpleDateFormat initialValue() { return factory.get(); }
        }
