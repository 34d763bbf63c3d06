/*
 * Runs one of five unrelated background jobs chosen by action: a cluster-session command with two
 * coordinates, an adb shell query whose output becomes an integer, a self-update install through
 * one adb shell command, forwarding an error to a location event sink, and unpacking a zip
 * archive. The untyped fields are cast per branch, so the caller must pass the types that branch
 * expects or run throws ClassCastException. Every branch but the event-sink one ends by posting a
 * BooleanResultTask or MapCallbackTask to a Handler.
 */
package app.cluster;

import app.obrilix.LocationBridge;
import app.obrilix.SystemHelper;
import app.obrilix.TtsEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.EventChannel;
import app.tasks.GrantRequest;
import app.vision.AvmCameraDiscovery;
import app.vision.CameraStringStore;
import app.vision.Logger;
import app.cluster.session.ClusterSession;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class BridgeWorkTask implements Runnable {
    public final int action;
    public final Object first;
    public final Object second;
    public final Object extra;
    public final Object callback;

    /**
     * kind is stored as action. For action 3, callback holds the error message String, not a
     * Result.
     */
    public BridgeWorkTask(Object first, Object second, Object extra, Object callback, int kind) {
        this.action = kind;
        this.first = first;
        this.second = second;
        this.extra = extra;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                Integer ax = (Integer) first;
                Integer ay = (Integer) second;
                Handler handler = (Handler) extra;
                boolean ok = false;
                ClusterSession session = ClusterJarBridge.acquireSession();
                if (session != null) {
                    try {
                        // Null coordinates become 0. The write, flush and status read share one
                        // ioLock block, so no other request on this session can come between this
                        // command and its reply.
                        int x = ax != null ? ax : 0;
                        int y = ay != null ? ay : 0;
                        synchronized (session.ioLock) {
                            session.beginRequest();
                            session.writeOpcode((byte) 6);
                            session.output.writeShort(x);
                            session.output.writeShort(y);
                            session.output.flush();
                            ok = session.readStatus();
                        }
                    } catch (IOException e) {
                        Logger.warn("TalbevoClusterBridge", "cb1", e);
                    }
                }
                handler.post(new BooleanResultTask((MethodChannel.Result) this.callback, ok, 4));
                return;
            }
            case 1: {
                Context context = (Context) first;
                GrantRequest request = (GrantRequest) second;
                String ip = (String) request.host;
                int port = request.port;
                MethodChannel.Result callback = (MethodChannel.Result) this.callback;
                Handler handler = (Handler) extra;
                HashMap<String, Object> result;
                try {
                    // A RuntimeException from the shell call becomes an ok=false map with error
                    // "vault", so the parsing and reply below run the same way for both outcomes.
                    result = SystemHelper.runAdbShell(context, ip, port, CameraStringStore.get(31));
                } catch (RuntimeException e) {
                    Logger.warn("TalbevoObriLix", "readRotationAuto failed", e);
                    result = new HashMap<>();
                    result.put("ok", Boolean.FALSE);
                    result.put("error", "vault");
                }
                boolean ok = Boolean.TRUE.equals(result.get("ok"));
                // value is -1 when the call failed, when the output has no digits, or when the
                // first digit run overflows int. It is 0 when the trimmed output is empty or the
                // text null. Otherwise it is the first digit run: for example, " rotation=1 "
                // trims and yields 1.
                int value = -1;
                if (ok) {
                    String out = SystemHelper.toSafeString(result.get("shellOutput")).trim();
                    if (!out.isEmpty() && !"null".equalsIgnoreCase(out)) {
                        Matcher m = Pattern.compile("(\\d+)").matcher(out);
                        if (m.find()) {
                            try {
                                value = Integer.parseInt(m.group(1));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    } else {
                        value = 0;
                    }
                }
                // value is added to the map runAdbShell returned, so the caller also receives ok,
                // shellOutput and any other keys already in it.
                result.put("value", value);
                handler.post(new MapCallbackTask(callback, result, 5));
                return;
            }
            case 2: {
                HashMap<String, Object> result = new HashMap<>();
                String apkPath = (String) second;
                String stagingPath;
                // Both paths must be non-empty. If either is missing, no command runs and the
                // bad_args map is still posted.
                if (apkPath == null || apkPath.isEmpty()
                        || (stagingPath = (String) extra) == null || stagingPath.isEmpty()) {
                    result.put("ok", Boolean.FALSE);
                    result.put("error", "bad_args");
                } else {
                    Context context = (Context) first;
                    String packageName = context.getPackageName();
                    // POSIX single-quoting keeps each path as one shell word: every ' becomes '\''
                    // inside the quotes, so a'b is passed as 'a'\''b'.
                    String sq = "'" + apkPath.replace("'", "'\\''") + "'";
                    String tq = "'" + stagingPath.replace("'", "'\\''") + "'";
                    // The finished command reads (cp SRC DST && pm install -r -d DST && (REPIN am
                    // start -n PKG/.MainActivityLauncher)); rm -f DST. The && chain stops at the
                    // first failing step, while the ; makes rm remove the staged copy whether or
                    // not the copy, install or launch succeeded.
                    StringBuilder cmd = new StringBuilder();
                    cmd.append("(");
                    cmd.append("cp ").append(sq).append(" ").append(tq)
                       .append(" && pm install -r -d ").append(tq).append(" && ");
                    cmd.append("(");
                    String homeRepin = "";
                    // The prefix is added only outside stub mode, when the stored preference asks
                    // for it and the string store is loaded. A failure reading the preference or
                    // either string leaves homeRepin empty, and the install goes ahead without it.
                    if (!AvmCameraDiscovery.isStubMode()) {
                        SharedPreferences prefs = null;
                        boolean desired = false;
                        try {
                            prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
                            desired = prefs.getBoolean("flutter.talbevo_default_home_desired", false);
                        } catch (Exception e) {
                            Logger.warn("TalbevoLauncherBridge", "installSelfUpdate: desire pref read failed", e);
                            desired = false;
                        }
                        if (desired && CameraStringStore.strings != null) {
                            try {
                                homeRepin = CameraStringStore.get(0) + "; "
                                          + CameraStringStore.get(1) + "; ";
                            } catch (Exception e) {
                                Logger.warn("TalbevoLauncherBridge",
                                        "installSelfUpdate: home re-pin skipped (vault)", e);
                            }
                        }
                    }
                    cmd.append(homeRepin)
                       .append("am start -n ").append(packageName)
                       .append("/.MainActivityLauncher)");
                    cmd.append("); rm -f ").append(tq);
                    result = SystemHelper.runAdbShell(context,
                                                       "127.0.0.1",
                                                       5555,
                                                       cmd.toString());
                    Logger.info("TalbevoLauncherBridge",
                               "installSelfUpdate: ok=" + result.get("ok"));
                }
                // This branch is given no Handler (extra holds the staging path), so it posts
                // through a new Handler on the main looper.
                Handler main = new Handler(Looper.getMainLooper());
                main.post(new MapCallbackTask((MethodChannel.Result) callback, result, 17));
                return;
            }
            case 3: {
                LocationBridge bridge = (LocationBridge) first;
                String errorCode = (String) extra;
                String errorMessage = (String) callback;
                EventChannel.EventSink sink = (EventChannel.EventSink) second;
                // This is an identity check: the error is sent only if the bridge still holds this
                // same sink. A task queued for a sink that has since been replaced or cleared does
                // nothing.
                if (bridge.eventSink == sink) {
                    try {
                        sink.error(errorCode, errorMessage, null);
                    } catch (Exception e) {
                        Logger.warn("TalbevoLocation", "EventChannel.EventSink.error", e);
                    }
                }
                return;
            }
            default: {
                boolean ok = false;
                String destDir = (String) second;
                String zipPath = (String) extra;
                TtsEngine engine = (TtsEngine) first;
                try {
                    File dir = new File(destDir);
                    // If the directory cannot be created, opening an output file throws, and the
                    // catch reports ok=false.
                    dir.mkdirs();
                    String canonDestPath = dir.getCanonicalPath();
                    try (ZipInputStream zis = new ZipInputStream(
                            new BufferedInputStream(new FileInputStream(zipPath)))) {
                        ZipEntry entry;
                        byte[] buf = new byte[8192];
                        while ((entry = zis.getNextEntry()) != null) {
                            File out = new File(dir, entry.getName());
                            String canonOutPath = out.getCanonicalPath();
                            // Zip-slip guard: the resolved entry must stay under destDir.
                            if (!canonOutPath.equals(canonDestPath)
                                    && !canonOutPath.startsWith(canonDestPath + File.separator)) {
                                throw new SecurityException("zip entry escapes destDir: " + entry.getName());
                            }
                            if (entry.isDirectory()) {
                                out.mkdirs();
                            } else {
                                File parent = out.getParentFile();
                                if (parent != null) {
                                    parent.mkdirs();
                                }
                                try (FileOutputStream fos = new FileOutputStream(out)) {
                                    int n;
                                    while ((n = zis.read(buf)) != -1) {
                                        fos.write(buf, 0, n);
                                    }
                                }
                            }
                            zis.closeEntry();
                        }
                    }
                    ok = true;
                } catch (Throwable t) {
                    Logger.warn("SherpaTts", "unzip failed (" + zipPath + " -> " + destDir + ")", t);
                    ok = false;
                }
                // Kind 15 makes BooleanResultTask drop any exception thrown by success on the
                // engine's handler.
                engine.mainHandler.post(new BooleanResultTask((MethodChannel.Result) this.callback, ok, 15));
            }
        }
    }
}
