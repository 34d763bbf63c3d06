package app.vision;

/**
 * What the head unit offers: "stub mode" is the DL5 head unit, whose car is reached in-process through the vendor
 * car library (com.ts.lib.caradapter) and whose BYD platform devices and AVM cameras are stubs.
 */
public final class AvmCameraDiscovery {
    /** Null until first asked; then whether the vendor car library is on the class path. */
    public static volatile Boolean stubMode;

    private AvmCameraDiscovery() {}

    public static boolean isStubMode() {
        Boolean mode = stubMode;
        if (mode == null) {
            try {
                Class.forName("com.ts.lib.caradapter.CarAdapterManager");
                mode = Boolean.TRUE;
            } catch (ClassNotFoundException | LinkageError e) {
                mode = Boolean.FALSE;
            }
            stubMode = mode;
        }
        return mode;
    }
}
