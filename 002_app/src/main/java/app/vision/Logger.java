/*
 * Routes levelled messages to logcat and to append-only text files under shared storage, all gated
 * by the volatile fileLogging flag. Every public level method funnels into log. log prefixes a
 * timestamp for logcat and builds a fuller file line with timestamp, level, tag, message and stack
 * trace. logFile resolves the file location on each call, and setFileLogging updates the flag plus
 * a marker file. Tags starting with TalbevoOverlay also go to a second file when overlayLogging is
 * set.
 */
package app.vision;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class Logger {

    /**
     * Tried in this order by logFile and setFileLogging; the first usable root wins.
     */
    public static final String[] storageRoots = {"/storage/emulated/0", "/sdcard"};

    /**
     * Volatile, so a change made through setFileLogging on one thread is seen by log calls on
     * other threads.
     */
    public static volatile boolean fileLogging = false;

    public static volatile boolean overlayLogging = false;

    public static final DateFormatThreadLocal timestampFormat =
            new DateFormatThreadLocal(new DateFormatSupplier(0), 0);

    public static void debug(String tag, String msg) {
        log("D", tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable err) {
        log("E", tag, msg, err);
    }

    /**
     * Uses the first root that exists, creating its Talbevo directory if needed. Returns null when
     * no root works. The file itself is not created here.
     */
    public static File logFile(String filename) {
        for (String root : storageRoots) {
            File rootDir = new File(root);
            if (!rootDir.exists()) continue;
            File dir = new File(rootDir, "Talbevo");
            // A root whose directory cannot be created is skipped in favour of the next one.
            if (!dir.exists() && !dir.mkdirs()) continue;
            return new File(dir, filename);
        }
        return null;
    }

    /**
     * The flag is set in memory, then mirrored by a marker file in the first root whose Talbevo
     * directory already exists. The directory is never created here, and errors are dropped.
     */
    public static void setFileLogging(boolean enabled) {
        fileLogging = enabled;

        for (String root : storageRoots) {
            File dir = new File(root, "Talbevo");
            if (!dir.exists()) continue;
            File flag = new File(dir, ".helper_file_logging");
            try {
                if (enabled) {
                    if (!flag.exists()) {
                        flag.createNewFile();
                    }
                } else {
                    flag.delete();
                }
            } catch (Throwable ignored) {
            }
            // Stops after the first existing directory whether or not the marker change succeeded,
            // so later roots are never touched.
            return;
        }
    }

    public static void warn(String tag, String msg) {
        log("W", tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable err) {
        log("W", tag, msg, err);
    }

    public static void error(String tag, String msg) {
        log("E", tag, msg, null);
    }

    // Nothing is logged, not even to logcat, unless file logging is enabled.
    public static void log(String level, String tag, String msg, Throwable t) {
        if (!fileLogging) return;
        // The logcat text carries only the timestamp and message; level and tag go to Log
        // separately.
        String full = "[" + ((SimpleDateFormat) timestampFormat.get()).format(new Date()) + "] " + msg;
        switch (level) {
            case "I":
                if (t == null) Log.i(tag, full);
                else Log.i(tag, full, t);
                break;
            // default sits above case "E" and shares its body, so any unrecognised level string is
            // logged as an error.
            default:
            case "E":
                if (t == null) Log.e(tag, full);
                else Log.e(tag, full, t);
                break;
            case "W":
                if (t == null) Log.w(tag, full);
                else Log.w(tag, full, t);
                break;
            case "D":
                if (t == null) Log.d(tag, full);
                else Log.d(tag, full, t);
                break;
        }
        // Re-reads the volatile flag, which another thread may have cleared since the check at the
        // top.
        boolean fleFlag = fileLogging;
        if (fleFlag) {
            // Every message re-resolves the file, then opens, appends to and closes it, so each
            // line is written and flushed on its own; write errors are dropped.
            File f = logFile("talbevo_log_native.txt");
            if (f != null) {
                StringBuilder b = new StringBuilder();
                b.append(((SimpleDateFormat) timestampFormat.get()).format(new Date()));
                b.append(" [");
                b.append(level);
                b.append("] [");
                b.append(tag);
                b.append("] ");
                b.append(msg);
                b.append(t == null ? "" : (" :: " + Log.getStackTraceString(t)));
                b.append("\n");

                String line = b.toString();

                try (FileWriter fw = new FileWriter(f, true)) {
                    fw.write(line);
                    fw.flush();
                } catch (Throwable ignored2) {
                }
            }
        }
        // Reached only while fileLogging is on, because of the early return, so overlayLogging
        // alone writes nothing.
        if (overlayLogging && tag.startsWith("TalbevoOverlay")) {
            File f = logFile("talbevo_overlay_logs.txt");
            if (f != null) {
                StringBuilder b = new StringBuilder();
                b.append(((SimpleDateFormat) timestampFormat.get()).format(new Date()));
                b.append(" [");
                b.append(level);
                b.append("] [");
                b.append(tag);
                b.append("] ");
                b.append(msg);
                b.append(t != null ? (" :: " + Log.getStackTraceString(t)) : "");
                b.append("\n");

                String line = b.toString();

                try (FileWriter fw = new FileWriter(f, true)) {
                    fw.write(line);
                    fw.flush();
                } catch (Throwable ignored2) {
                }
            }
        }
    }

    public static void info(String tag, String msg) {
        log("I", tag, msg, null);
    }


}
