/*
 * Delivers a result map to the Flutter event stream owned by a PhoneBridge, packaged as a Runnable
 * so it can be posted to the thread where EventSink calls belong.
 */
package app.obrilix;

import java.util.HashMap;

import io.flutter.plugin.common.EventChannel;

public final class DispatchResultTask implements Runnable {
    public final int kind;
    public final PhoneBridge owner;
    public final HashMap result;

    public DispatchResultTask(PhoneBridge owner, HashMap result, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // The sink is read into a local once, so if the field is cleared between the check
                // and the call, no NullPointerException follows; with no listener attached, the
                // result is dropped.
                EventChannel.EventSink eventSink = owner.eventSink;
                if (eventSink != null) eventSink.success(result);
                return;
            }
            default: {
                EventChannel.EventSink eventSink = owner.eventSink;
                if (eventSink != null) eventSink.success(result);
                return;
            }
        }
    }
}
