// Stand-in for Flutter's BinaryMessenger: keeps the handlers by channel name and lets a host (the Dart side's
// place) send calls, listens and cancels to them; calls the Java side makes towards Dart go to the host.
package io.flutter.plugin.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    /** The Dart side as the host plays it: receives the Java side's calls and each event of a listened channel. */
    public interface Host {
        void onInvoke(String channel, String method, Object arguments, MethodChannel.Result reply);

        void onEvent(String channel, String kind, Object value);
    }

    public final ConcurrentHashMap<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    public volatile Host host;

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel);
        else methodHandlers.put(channel, handler);
    }

    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel);
        else streamHandlers.put(channel, handler);
    }

    /** A call from Dart: as Flutter does, no handler answers notImplemented and a throwing handler answers "error". */
    public void call(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            reply.error("error", e.getMessage(), trace.toString());
        }
    }

    /** Dart starts listening: the handler gets a sink whose events go to the host. False when nothing is bound. */
    public boolean listen(final String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.onListen(arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                emit(channel, "event", event);
            }

            @Override
            public void error(String code, String message, Object details) {
                emit(channel, "error", code + ": " + message);
            }

            @Override
            public void endOfStream() {
                emit(channel, "end", null);
            }
        });
        return true;
    }

    public boolean cancel(String channel) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.onCancel();
        return true;
    }

    /** A call from Java towards Dart; with no host nothing on the Dart side answers it (notImplemented). */
    public void invokeOnDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        Host h = host;
        if (h != null) h.onInvoke(channel, method, arguments, reply);
        else if (reply != null) reply.notImplemented();
    }

    void emit(String channel, String kind, Object value) {
        Host h = host;
        if (h != null) h.onEvent(channel, kind, value);
    }
}
