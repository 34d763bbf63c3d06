/*
 * Keeps PhoneBridge's hfpProfile and pbapProfile references in step with Bluetooth proxy connect
 * and disconnect callbacks, emitting a "state" event after each one.
 */
package app.obrilix;

import android.bluetooth.BluetoothProfile;

// Tracks the headset-client (16) and PBAP-client (17) profile proxies.
public final class ProfileServiceListener implements BluetoothProfile.ServiceListener {
    public final PhoneBridge owner;

    public ProfileServiceListener(PhoneBridge owner) {
        this.owner = owner;
    }

    /**
     * Any other profile number leaves both fields untouched but still emits "state".
     */
    @Override public final void onServiceConnected(int profile, BluetoothProfile proxy) {
        PhoneBridge b = owner;
        if (profile == 16) {
            b.hfpProfile = proxy;
        } else if (profile == 17) {
            b.pbapProfile = proxy;
        }
        PhoneBridge.emitConnectionEvent(b, "state");
    }

    /**
     * Clearing the field on disconnect means PhoneBridge sees null for that profile until the next
     * connect.
     */
    @Override public final void onServiceDisconnected(int profile) {
        PhoneBridge b = owner;
        if (profile == 16) {
            b.hfpProfile = null;
        } else if (profile == 17) {
            b.pbapProfile = null;
        }
        PhoneBridge.emitConnectionEvent(b, "state");
    }
}
