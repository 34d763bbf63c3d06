package app.vision;

import java.util.function.Supplier;

/** One value per thread, made by the supplier on first use (the log timestamp format). */
public final class DateFormatThreadLocal extends ThreadLocal<Object> {
    public final Supplier<?> supplier;
    public final int kind;

    public DateFormatThreadLocal(Supplier<?> supplier, int kind) {
        this.supplier = supplier;
        this.kind = kind;
    }

    @Override
    protected Object initialValue() {
        return supplier.get();
    }
}
