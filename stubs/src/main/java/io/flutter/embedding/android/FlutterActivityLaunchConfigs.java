// Stand-in for Flutter's FlutterActivityLaunchConfigs: the activity's background mode.
package io.flutter.embedding.android;

public final class FlutterActivityLaunchConfigs {
    public enum BackgroundMode { opaque, transparent }
}
