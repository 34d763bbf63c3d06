// Stand-in for Flutter's MethodChannel: binds a handler to a channel name on the messenger and calls Dart.
package io.flutter.plugin.common;

import app.channel.MethodCallHandler;
import app.channel.MethodResult;

public class MethodChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Null unbinds. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /** A call towards the Dart side. */
    public void invokeMethod(String method, Object arguments, MethodResult callback) {
        messenger.invokeOnDart(name, method, arguments, callback);
    }
}
