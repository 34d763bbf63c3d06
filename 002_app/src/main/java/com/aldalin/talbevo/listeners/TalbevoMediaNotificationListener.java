package com.aldalin.talbevo.listeners;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import app.bridge.ActionRunnable;
import app.obrilix.EventSinkHolder;

import java.util.HashMap;

/**
 * Notification access: while bound, the media bridge may read the active media sessions, and each
 * posted notification goes to the system notification events channel.
 */
public class TalbevoMediaNotificationListener extends NotificationListenerService {
    public static volatile boolean connected;

    @Override
    public void onListenerConnected() {
        connected = true;
    }

    @Override
    public void onListenerDisconnected() {
        connected = false;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        HashMap<String, Object> event = new HashMap<>();
        event.put("packageName", sbn.getPackageName());
        event.put("key", sbn.getKey());
        event.put("id", sbn.getId());
        event.put("postTime", sbn.getPostTime());
        Bundle extras = sbn.getNotification().extras;
        EventSinkHolder.putTruncatedText(event, "title", extras.getCharSequence(Notification.EXTRA_TITLE));
        EventSinkHolder.putTruncatedText(event, "text", extras.getCharSequence(Notification.EXTRA_TEXT));
        EventSinkHolder.putTruncatedText(event, "subText", extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        EventSinkHolder.putTruncatedText(event, "bigText", extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        EventSinkHolder.mainHandler.post(new ActionRunnable(9, event));
    }
}
