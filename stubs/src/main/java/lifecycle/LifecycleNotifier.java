// Stand-in for Flutter's LifecycleChannel: keeps the last state sent to the Dart side.
package lifecycle;

import states.AppState;

public final class LifecycleNotifier {
    public boolean hasFocus = true;
    public AppState state;

    public void sendState(AppState state, boolean hasFocus) {
        this.state = state;
        this.hasFocus = hasFocus;
    }
}
