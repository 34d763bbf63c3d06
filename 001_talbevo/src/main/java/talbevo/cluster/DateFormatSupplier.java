package talbevo.cluster;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.function.Supplier;

/** Creates the `yyyy-MM-dd HH:mm:ss.SSS` formatter used for log timestamps. */
public final class DateFormatSupplier implements Supplier<SimpleDateFormat> {
    @Override public SimpleDateFormat get() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    }
}
