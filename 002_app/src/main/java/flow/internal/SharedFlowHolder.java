/*
 * Holds one static TernaryLambda instance, assigned once when the class loads.
 */
package flow.internal;

public abstract class SharedFlowHolder {

    public static final TernaryLambda defaultFlow;

    static {
        TernaryLambda function = TernaryLambda.INSTANCE;
        L1.t_2.a(3, function);
        defaultFlow = function;
    }
}
