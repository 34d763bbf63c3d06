// Stand-in for Flutter's FlutterActivityAndFragmentDelegate: the activity's engine (b) and whether a host gave it (g).
package io.flutter.embedding.android;

public final class FlutterActivityAndFragmentDelegate {
    public h1.c_2 b;
    public boolean g;
}
