// Stand-in for Flutter's EventChannel.EventSink: events towards the Dart listener.
package app.channel;

public interface EventSink {
    void success(Object event);

    void error(String code, String message, Object details);

    void endOfStream();
}
