// Stand-in for Flutter's AppLifecycleState.
package states;

public enum AppState { DETACHED, RESUMED, INACTIVE, HIDDEN, PAUSED }
