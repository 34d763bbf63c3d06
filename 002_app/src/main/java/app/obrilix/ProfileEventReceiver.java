/*
 * Compares each received intent's action against the adapter state action and then the four action
 * strings supplied by PhoneBridge, in that order. The two contact actions share one branch.
 */
package app.obrilix;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

// Adapter on/off and profile connection changes → "state" refresh;
// AG events → "agEvent"; contacts changes → "contactsRefresh" event.
public final class ProfileEventReceiver extends BroadcastReceiver {
    public final PhoneBridge owner;
    public final String stateAction;
    public final String agAction;
    public final String contactsAction;
    public final String contactsAltAction;

    public ProfileEventReceiver(PhoneBridge owner, String stateAction, String agAction,
            String contactsAction, String contactsAltAction) {
        this.owner = owner;
        this.stateAction = stateAction;
        this.agAction = agAction;
        this.contactsAction = contactsAction;
        this.contactsAltAction = contactsAltAction;
    }

    @Override public final void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        PhoneBridge b = owner;
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing extra defaults to ERROR, which closes nothing but still emits "state".
            int adapterState = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // When the adapter is off or switching off, the profile proxies are closed before the
            // state event is emitted.
            if (adapterState == BluetoothAdapter.STATE_OFF
                    || adapterState == BluetoothAdapter.STATE_TURNING_OFF) {
                b.closeProfiles();
            }
            PhoneBridge.emitConnectionEvent(b, "state");
        } else if (stateAction.equals(action)) {
            PhoneBridge.emitConnectionEvent(b, "state");
        } else if (agAction.equals(action)) {
            PhoneBridge.emitConnectionEvent(b, "agEvent");
        } else if (contactsAction.equals(action) || contactsAltAction.equals(action)) {
            // Contact events are dropped when no event sink is attached; otherwise a
            // DispatchResultTask carrying the map goes onto the owner's main handler.
            if (b.eventSink != null) {
                HashMap<String, Object> event = new HashMap<>();
                event.put("type", "contactsRefresh");
                b.mainHandler.post(new DispatchResultTask(b, event, 1));
            }
        }
    }
}
