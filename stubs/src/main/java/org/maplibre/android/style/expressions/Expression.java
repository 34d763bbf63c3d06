// Stand-in for MapLibre's Expression: a style expression as its operator and arguments.
package org.maplibre.android.style.expressions;

import java.util.Arrays;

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

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[\"").append(operator).append('"');
        for (Object argument : arguments) {
            out.append(", ").append(argument instanceof String ? "\"" + argument + "\"" : String.valueOf(argument));
        }
        return out.append(']').toString();
    }
}
