package app.obrilix;

import android.content.Context;

import dadb.AdbStream;
import dadb.Dadb;
import telemetry.AdbKeyInfo;

import java.util.HashMap;

/** Static helpers shared by the channel handlers. */
public abstract class SystemHelper {
    /**
     * Runs {@code cmd} as the shell user through adbd at host:port (the device's own adbd is
     * 127.0.0.1:5555), signing in with the app's adb key. The reply is {ok:true, error:"",
     * shellOutput} with stdout and stderr as the shell wrote them, whatever the command's exit
     * status, or {ok:false, error} when adbd can't be reached or refuses the key.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> runAdbShell(Context context, String host, int port, String cmd) {
        try (Dadb adb = Dadb.create(host, port, AdbKeyInfo.get(context));
             AdbStream shell = adb.open("shell:" + cmd)) {
            HashMap<String, Object> result = AppHelper.okResult();
            result.put("shellOutput", shell.getSource().readUtf8());
            return result;
        } catch (Exception e) {
            return AppHelper.errorResult(e.toString());
        }
    }
}
