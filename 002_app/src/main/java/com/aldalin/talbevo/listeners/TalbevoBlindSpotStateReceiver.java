package com.aldalin.talbevo.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.EventChannel;
import app.obrilix.BlindSpotBridge;

import java.util.HashMap;

/**
 * Relays the side the overlay process shows ("left", "right" or "none", extra "side") to the app
 * process: kept as BlindSpotBridge.activeSide and sent as {side} on talbevo_blind_spot_events.
 */
public final class TalbevoBlindSpotStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String side = intent.getStringExtra("side");
        if (side == null) return;
        BlindSpotBridge.activeSide = side;
        EventChannel.EventSink sink = BlindSpotBridge.eventSink;
        if (sink != null) {
            HashMap<String, Object> event = new HashMap<>();
            event.put("side", side);
            sink.success(event);
        }
    }
}
