/*
 * Holds the global validation level, fixed at QUIET, which gates debug logging.
 */
package app.result;

public abstract class ValidationConfig {
    public static final ValidationMode logLevel = ValidationMode.QUIET;
}
