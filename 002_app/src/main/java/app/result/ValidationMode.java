/*
 * Failure handling: STRICT throws, LOG logs then yields null, QUIET yields null.
 */
package app.result;

public enum ValidationMode {
    STRICT,
    LOG,
    QUIET;
}
