// Stand-in for Flutter's MethodChannel (classId 20) and EventChannel (classId 19), merged by R8 into D1.f.
package D1;

import app.channel.MethodCallHandler;
import app.channel.MethodResult;
import app.channels.EventStreamHandler;
import g1.r_2;

public class f {
    public final r_2 messenger;
    public final String name;
    public final int classId;

    public f(r_2 messenger, String name, int classId) {
        this.messenger = messenger;
        this.name = name;
        this.classId = classId;
    }

    /** setMethodCallHandler; null unbinds. */
    public void V(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /** setStreamHandler; null unbinds. */
    public void W(EventStreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    /** invokeMethod: a call towards the Dart side. */
    public void sendCommand(String method, Object arguments, MethodResult callback) {
        messenger.invokeOnDart(name, method, arguments, callback);
    }
}
