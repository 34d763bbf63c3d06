package talbevo.cluster;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The cluster server, the second daemon: {@code ClusterServer <tcpPort>}, run like HalApiServiceMain.
 * It serves one client on 127.0.0.1 at a time (ClusterServerTask mode 0, ClusterClientReader). Each command
 * is a one-byte opcode and its arguments, answered by the opcode's reply writer:
 * <pre>
 *   0  heartbeat                                                        (no reply)
 *   1  activate          int screenSizeCmd                              boolean
 *   2  deactivate        UTF targetPackage                              boolean
 *   3  launchWindow      UTF target, short insetH, short insetV         boolean
 *   4  moveWindow        UTF target, short insetH, short insetV         boolean
 *   5  moveToMain        UTF target                                     boolean
 *   6  setOverscan       short x, short y                               boolean
 *   7  getStatus                                                        boolean isActive, int displayId, int width, int height
 *   8  moveToDisplay     int displayId, short x, short y, UTF target    boolean
 *   9  setOverscanRect   short left, short top, short right, short bottom          boolean
 *  10  startEmbedMirror  int layerStack, int srcW, int srcH, int bgColor,
 *                        short top, short bottom, short left, short right (permille)  boolean
 *  11  stopEmbedMirror                                                  boolean
 *  12  relocateBackdrop  short left, short top, short right, short bottom, int bgColor  boolean
 * </pre>
 * A target is a flattened component ("pkg/.Activity") or a package (its launch activity). Every command
 * counts as a heartbeat; after 15 s without one (ClusterServerTask mode 1) the cluster is restored and the
 * server exits.
 */
public final class ClusterServer {

    public final int port;
    public final Context context;
    public volatile ClusterClientReader connection;
    public volatile long lastHeartbeat;
    public volatile boolean active;
    public volatile int screenSizeCmd;
    // The last target placed on the cluster display: restore(null) moves it back to the main display.
    public volatile String clusterTarget;
    public final Rect overscan = new Rect();
    // What SurfaceFlinger would compose on the cluster display: {layerStack, srcW, srcH, bgColor,
    // top, bottom, left, right} and {left, top, right, bottom, bgColor}.
    public volatile int[] mirror;
    public volatile int[] backdrop;

    public ClusterServer(int port, Context context) {
        this.port = port;
        this.context = context;
        this.lastHeartbeat = SystemClock.elapsedRealtime();
    }

    public static void main(String[] args) {
        if (args == null || args.length < 1) {
            System.err.println("usage: ClusterServer <tcpPort>");
            System.exit(1);
            return;
        }
        int port;
        try {
            port = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            System.err.println("invalid port: " + args[0]);
            System.exit(1);
            return;
        }
        // The system context needs a main looper, as in HalApiServiceMain.
        Looper.prepareMainLooper();
        ClusterServer server = new ClusterServer(port, BodyworkRpc.createSystemContext());
        new Thread(new ClusterServerTask(server, 0), "TalbevoClusterTcpAccept").start();
        new Thread(new ClusterServerTask(server, 1), "TalbevoClusterHeartbeat").start();
        Looper.loop();
    }

    /** Reads one command, carries it out and writes its reply. An unknown opcode ends the connection. */
    public static void handleCommand(ClusterServer server, DataInputStream in, DataOutputStream out)
            throws IOException {
        int opcode = in.readUnsignedByte();
        server.lastHeartbeat = SystemClock.elapsedRealtime();
        ReplyWriter reply = switch (opcode) {
            case 0 -> new NoReply();
            case 1 -> status(server.activate(in.readInt()));
            case 2 -> status(server.restore(in.readUTF()));
            case 3 -> status(server.toCluster(in.readUTF(), in.readShort(), in.readShort(),
                    Intent.FLAG_ACTIVITY_CLEAR_TASK));
            case 4 -> status(server.toCluster(in.readUTF(), in.readShort(), in.readShort(), 0));
            case 5 -> status(server.start(in.readUTF(), server.display(Display.DEFAULT_DISPLAY), 0, 0, 0));
            case 6 -> {
                short x = in.readShort();
                short y = in.readShort();
                server.overscan.set(x, y, x, y);
                yield status(true);
            }
            case 7 -> server::writeStatus;
            case 8 -> {
                Display display = server.display(in.readInt());
                short x = in.readShort();
                short y = in.readShort();
                yield status(server.start(in.readUTF(), display, x, y, 0));
            }
            case 9 -> {
                server.overscan.set(in.readShort(), in.readShort(), in.readShort(), in.readShort());
                yield status(true);
            }
            case 10 -> {
                server.mirror = new int[] {in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                        in.readShort(), in.readShort(), in.readShort(), in.readShort()};
                yield status(server.clusterDisplay() != null);
            }
            case 11 -> {
                server.mirror = null;
                yield status(true);
            }
            case 12 -> {
                server.backdrop = new int[] {in.readShort(), in.readShort(), in.readShort(), in.readShort(),
                        in.readInt()};
                yield status(server.clusterDisplay() != null);
            }
            default -> throw new IOException("unknown opcode " + opcode);
        };
        reply.write(out);
        out.flush();
    }

    public static ReplyWriter status(boolean ok) {
        return out -> out.writeBoolean(ok);
    }

    public void writeStatus(DataOutputStream out) throws IOException {
        Display display = clusterDisplay();
        Point size = new Point();
        if (display != null) display.getRealSize(size);
        out.writeBoolean(active);
        out.writeInt(display != null ? display.getDisplayId() : Display.INVALID_DISPLAY);
        out.writeInt(size.x);
        out.writeInt(size.y);
    }

    public Display display(int displayId) {
        return context.getSystemService(DisplayManager.class).getDisplay(displayId);
    }

    /** The cluster display: the first display other than the main one, or null. */
    public Display clusterDisplay() {
        for (Display display : context.getSystemService(DisplayManager.class).getDisplays()) {
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY) return display;
        }
        return null;
    }

    public boolean activate(int screenSizeCmd) {
        this.screenSizeCmd = screenSizeCmd;
        active = clusterDisplay() != null;
        return active;
    }

    public boolean toCluster(String target, int insetH, int insetV, int flags) {
        boolean ok = start(target, clusterDisplay(), insetH, insetV, flags);
        if (ok) clusterTarget = target;
        return ok;
    }

    /**
     * Starts target in a new task (or brings its task) on display. Off the main display the window gets
     * the display's bounds less the overscan and the insets.
     */
    public boolean start(String target, Display display, int insetH, int insetV, int flags) {
        if (display == null || target.isEmpty()) return false;
        ComponentName component = ComponentName.unflattenFromString(target);
        Intent intent = component != null ? new Intent().setComponent(component)
                : context.getPackageManager().getLaunchIntentForPackage(target);
        if (intent == null) return false;
        ActivityOptions options = ActivityOptions.makeBasic().setLaunchDisplayId(display.getDisplayId());
        if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
            Point size = new Point();
            display.getRealSize(size);
            options.setLaunchBounds(new Rect(overscan.left + insetH, overscan.top + insetV,
                    size.x - overscan.right - insetH, size.y - overscan.bottom - insetV));
        }
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | flags), options.toBundle());
            return true;
        } catch (RuntimeException e) {
            DaemonLog.warnWithError("TalbevoClusterTcp", "start failed: " + target, e);
            return false;
        }
    }

    /**
     * Gives the cluster back: inactive, no overscan, mirror or backdrop, and target (or, for null, the
     * last target put on the cluster) moved to the main display.
     */
    public boolean restore(String target) {
        active = false;
        overscan.setEmpty();
        mirror = null;
        backdrop = null;
        String back = target != null && !target.isEmpty() ? target : clusterTarget;
        clusterTarget = null;
        return back == null || start(back, display(Display.DEFAULT_DISPLAY), 0, 0, 0);
    }
}
