// Stand-in for Flutter's MethodChannel.Result: the one reply to a method call.
package app.channel;

public interface MethodResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
