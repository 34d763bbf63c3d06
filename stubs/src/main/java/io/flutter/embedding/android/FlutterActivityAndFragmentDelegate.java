// Stand-in for Flutter's FlutterActivityAndFragmentDelegate: the activity's engine and whether a host gave it.
package io.flutter.embedding.android;

import io.flutter.embedding.engine.FlutterEngine;

public final class FlutterActivityAndFragmentDelegate {
    public FlutterEngine flutterEngine;
    public boolean isFlutterEngineFromHost;
}
