// Stand-in for MapLibre's Expression: a style expression as its operator and arguments.
package org.maplibre.android.style.expressions;

public class Expression {

    private final String operator;
    private final Object[] arguments;

    public Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    /** The value of a feature property. */
    public static Expression get(String key) {
        return new Expression("get", key);
    }
}
