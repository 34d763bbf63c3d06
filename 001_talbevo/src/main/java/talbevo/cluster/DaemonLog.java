/*
 * Sends every log call to Android logcat and, while a flag file exists under one of the storage
 * roots, also appends a timestamped line to a text file. Whether the flag exists is cached for
 * five seconds in the shared volatile fields, so most calls skip the file system probe. Each level
 * method logs to logcat first and then passes the same tag, message and error to writeLog, which
 * does the file part.
 */
package talbevo.cluster;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Date;

public abstract class DaemonLog {

    /**
     * Roots are tried in this order; the first root that exists and can hold a Talbevo directory
     * gets the log file.
     */
    public static final String[] storageRoots = {
        "/storage/emulated/0",
        "/sdcard",
    };
    /**
     * SimpleDateFormat keeps mutable state, so each thread formats with its own instance.
     */
    public static final DateFormatThreadLocal dateFormat = new DateFormatThreadLocal(new DateFormatSupplier());
    /**
     * Holds the time at which the cached flag expires, not the time of the last check; its
     * starting value of 0 forces a probe on the first call.
     */
    public static volatile long lastCheckMillis = 0;
    public static volatile boolean fileLoggingEnabled = false;

    public static void writeLog(String priority, String tag, String message, Throwable optionalErr) {
        // Never let logging crash the project.
        long now = System.currentTimeMillis();
        boolean enabled;
        // Example: a probe at now=1000 sets the expiry to 6000, so calls up to 5999 reuse
        // fileLoggingEnabled; adding or removing the flag file is noticed within five seconds.
        if (now >= lastCheckMillis) {
            boolean flagFound = false;
            for (String root : storageRoots) {
                if (new File(root, "Talbevo/.helper_file_logging").exists()) {
                    flagFound = true;
                    break;
                }
            }
            fileLoggingEnabled = flagFound;
            lastCheckMillis = now + 5000L;
            enabled = flagFound;
        } else {
            enabled = fileLoggingEnabled;
        }
        if (!enabled) return;

        File logFile = null;
        for (String root : storageRoots) {
            File rootDir = new File(root);
            if (rootDir.exists()) {
                File helperDir = new File(rootDir, "Talbevo");
                // A directory that mkdirs just created counts as usable; if the directory can't be
                // made, the next root is tried.
                if (helperDir.exists() || helperDir.mkdirs()) {
                    logFile = new File(helperDir, "talbevo_hal_service_log.txt");
                    break;
                }
            }
        }
        // No usable root means the line is dropped without any error.
        if (logFile == null) return;

        String timestamp = dateFormat.get().format(new Date());
        // The stack trace is only appended when an error was passed, after a " :: " separator.
        String stack = optionalErr == null ? "" : " :: " + Log.getStackTraceString(optionalErr);
        String line = timestamp + " [" + priority + "] [" + tag + "] " + message + stack + "\n";

        // The file is opened in append mode and closed again for every line; write failures are
        // swallowed.
        try (Writer writer = new FileWriter(logFile, true)) {
            writer.write(line);
            writer.flush();
        } catch (Throwable ignored) {
        }
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
        writeLog("D", tag, message, null);
    }

    /**
     * Always uses the fixed tag HalCarAdapterClient.
     */
    public static void logError(String message) {
        Log.e("HalCarAdapterClient", message);
        writeLog("E", "HalCarAdapterClient", message, null);
    }

    public static void error(String tag, String message, Throwable err) {
        Log.e(tag, message, err);
        writeLog("E", tag, message, err);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
        writeLog("I", tag, message, null);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
        writeLog("W", tag, message, null);
    }

    public static void warnWithError(String tag, String message, Throwable err) {
        Log.w(tag, message, err);
        writeLog("W", tag, message, err);
    }

}
