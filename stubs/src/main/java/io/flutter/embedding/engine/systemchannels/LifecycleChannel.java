// Stand-in for Flutter's LifecycleChannel: keeps the last state sent to the Dart side.
package io.flutter.embedding.engine.systemchannels;

public final class LifecycleChannel {
    public enum AppLifecycleState { DETACHED, RESUMED, INACTIVE, HIDDEN, PAUSED }

    public AppLifecycleState state;

    public void appIsResumed() {
        state = AppLifecycleState.RESUMED;
    }

    public void appIsDetached() {
        state = AppLifecycleState.DETACHED;
    }
}
