// Stand-in for Flutter's MethodChannel.Result (placeholder until the Flutter stand-in lands).
package app.channel;

public interface MethodResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
