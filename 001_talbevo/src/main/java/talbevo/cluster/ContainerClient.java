package talbevo.cluster;

import java.text.SimpleDateFormat;
import java.util.function.Supplier;

public final class ContainerClient extends ThreadLocal<SimpleDateFormat> {
            public final Supplier<SimpleDateFormat> factory;
            public ContainerClient(DateFormatSupplier factory) { this.factory = factory; }
            @Override public SimpleDateFormat initialValue() { return factory.get(); }
        }
