// Stand-in for the BYD platform's android.hardware.bydauto (a device): the bodywork device: its power level in memory and its listeners.
package android.hardware.bydauto.bodywork;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BYDAutoBodyworkDevice {
    private static BYDAutoBodyworkDevice instance;

    public static synchronized BYDAutoBodyworkDevice getInstance(Context context) {
        if (instance == null) instance = new BYDAutoBodyworkDevice();
        return instance;
    }

    private final List<AbsBYDAutoBodyworkListener> listeners = new CopyOnWriteArrayList<>();
    private int powerLevel = 2;

    public void registerListener(AbsBYDAutoBodyworkListener listener) { listeners.add(listener); }
    public void unregisterListener(AbsBYDAutoBodyworkListener listener) { listeners.remove(listener); }

    public int getPowerLevel() { return powerLevel; }
}
