// Stand-in for Flutter's PlatformViewsController (no platform views are embedded here).
package io.flutter.plugin.platform;

public final class PlatformViewsController {
}
