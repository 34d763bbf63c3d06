package com.aldalin.talbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import D1.f;
import app.channel.MethodResult;
import app.obrilix.EventSinkHolder;
import g1.r_2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A host reaches a bound handler through the messenger, as the Dart side does. */
@RunWith(RobolectricTestRunner.class)
public class FlutterChannelTest {

    @Test
    public void hostListensToNotificationEventsAndGetsEvents() {
        r_2 messenger = new r_2();
        List<Object> events = new ArrayList<>();
        messenger.host = new r_2.Host() {
            @Override
            public void onInvoke(String channel, String method, Object arguments, MethodResult reply) {
            }

            @Override
            public void onEvent(String channel, String kind, Object value) {
                events.add(channel + " " + kind + " " + value);
            }
        };
        new f(messenger, "talbevo_system_notification_events", 19).W(new EventSinkHolder());

        assertTrue(messenger.listen("talbevo_system_notification_events", null));
        EventSinkHolder.eventSink.success("posted");
        assertEquals(List.of("talbevo_system_notification_events event posted"), events);

        messenger.cancel("talbevo_system_notification_events");
        assertNull(EventSinkHolder.eventSink);
    }
}
