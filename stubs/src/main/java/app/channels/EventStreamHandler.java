// Stand-in for Flutter's EventChannel.StreamHandler.
package app.channels;

import app.channel.EventSink;

public interface EventStreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel();
}
