// Stand-in for Flutter's EventChannel: binds a stream handler to a channel name on the messenger.
package io.flutter.plugin.common;

import app.channels.EventStreamHandler;

public class EventChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Null unbinds. */
    public void setStreamHandler(EventStreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }
}
