/*
 * Maps each ValidationMode ordinal to a 1-based case number (STRICT 1, LOG 2, QUIET 3), so a
 * switch can branch on stable numbers. Each NoSuchFieldError catch leaves that slot at 0 if the
 * constant is missing at runtime.
 */
package app.result;

// Switch table for ValidationMode
public abstract class ValidationModeMap {
    public static final int[] modeSwitchMap;

    static {
        int[] ordinals = new int[ValidationMode.values().length];
        try {
            ordinals[ValidationMode.STRICT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[ValidationMode.LOG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[ValidationMode.QUIET.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        modeSwitchMap = ordinals;
    }
}
