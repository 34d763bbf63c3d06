// Stand-in for Flutter's FlutterActivityLaunchConfigs.BackgroundMode.
package g1;

public enum h_2 { opaque, transparent }
