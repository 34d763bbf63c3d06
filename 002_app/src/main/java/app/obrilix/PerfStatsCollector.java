/*
 * Samples system and app CPU, GPU load and frequency, temperatures and memory, and streams each
 * snapshot to Flutter while a listener is attached. onListen resets the delta baselines and
 * schedules an ActionRunnable on one low-priority thread every 5 s; onCancel stops that thread and
 * drops the sink. collectSample reads /proc/stat, this process's stat line and GPU busy data
 * through an adb shell on the local device, while memory, frequency and thermal values come from
 * direct file reads. CPU percentages are deltas between consecutive samples, so the first sample
 * after onListen reports 0 for both.
 */
package app.obrilix;

import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import app.bridge.ActionRunnable;
import io.flutter.plugin.common.EventChannel;
import app.vision.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Collects performance stats (CPU, GPU, memory) from /proc and sysfs.
 *  Owns its own polling ScheduledExecutorService. */
public final class PerfStatsCollector implements EventChannel.StreamHandler, java.util.function.Consumer<Object> {
    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by onListen and cleared by onCancel; accept reads it without locking and takes a single
     * copy of the reference.
     */
    public EventChannel.EventSink eventSink;
    public ScheduledExecutorService scheduler;
    public ScheduledFuture pollTask;

    public final int pid = android.os.Process.myPid();
    /**
     * Baselines from the previous sample; 0 means there is no sample yet, and each delta is
     * skipped until its baseline is positive.
     */
    public long prevTotalCpu;
    public long prevIdleCpu;
    public long prevAppCpu;
    /**
     * The value prevTotalCpu had when prevAppCpu was stored, so the app delta and the system delta
     * cover the same interval.
     */
    public long prevTotalCpuAtApp;
    /**
     * Chosen once per listen in collectSample; null makes each cycle fall back to the kgsl
     * gpu_busy file.
     */
    public String gpuDevfreqPath;
    public boolean gpuDiscovered;
    /**
     * Largest GPU frequency known, in MHz; it starts from the discovered maximum and only grows
     * with later current readings.
     */
    public double maxGpuFreqMhz;
    /**
     * Once Debug.getMemoryInfo throws, app memory is not tried again until the next onListen
     * resets this flag.
     */
    public boolean memInfoFailed;
    /**
     * Reset to 0 by onListen; the log calls below run only while it is at most 2, or at most 3 for
     * one message.
     */
    public int logLevel;

    public PerfStatsCollector(Context context) {
        this.context = context;
    }

    @Override
    public void onListen(Object args, EventChannel.EventSink events) {
        this.eventSink = events;
        // Baselines and discovery results are reset so a new listener's first sample does not
        // compute deltas against values left over from an earlier stream.
        prevTotalCpu = 0;
        prevIdleCpu = 0;
        prevAppCpu = 0;
        prevTotalCpuAtApp = 0;
        gpuDiscovered = false;
        gpuDevfreqPath = null;
        maxGpuFreqMhz = 0;
        memInfoFailed = false;
        logLevel = 0;
        // A fresh scheduler is made on each listen because a shut-down executor cannot be reused;
        // an initial delay of 0 polls at once, then every 5000 ms.
        scheduler = Executors.newSingleThreadScheduledExecutor(new PerfThreadFactory());
        pollTask = scheduler.scheduleAtFixedRate(
                new ActionRunnable(7, this),
                0, 5000, TimeUnit.MILLISECONDS);
        Logger.debug("TalbevoPerfStats", "Perf stats polling started (pid=" + pid + ")");
    }

    @Override
    public void onCancel() {
        if (pollTask != null) {
            // cancel(false) lets a run already in progress finish; shutdownNow then interrupts the
            // thread and drops any queued runs.
            pollTask.cancel(false);
            pollTask = null;
        }
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        eventSink = null;
        Logger.debug("TalbevoPerfStats", "Perf stats polling stopped");
    }

    /** Emits one snapshot (on the main thread, from DelayedEmit 17); dropped after onCancel. */
    @Override
    public void accept(Object snapshot) {
        EventChannel.EventSink sink = eventSink;
        if (sink != null) sink.success(snapshot);
    }

    public void collectSample(HashMap data) {
        // Marker echoed between shell commands so one combined output can be split into sections
        // by position; a command that prints nothing leaves its section empty instead of shifting
        // the later ones.
        final String PERFDELIM = "---TALBEVO_DELIM---";

        // One-time GPU devfreq discovery
        if (!gpuDiscovered) {
            // Set before the shell call, so discovery is tried once per listen even if it fails or
            // finds nothing.
            gpuDiscovered = true;
            // One shell round trip covers four reads: the devfreq device names, then three
            // candidate sources for the maximum frequency, with errors silenced on each.
            Map gpuResult = SystemHelper.runAdbShell(context, "127.0.0.1", 5555,
                    "ls /sys/class/devfreq/ 2>/dev/null; echo '" + PERFDELIM + "';" +
                    " cat /sys/class/kgsl/kgsl-3d0/max_gpuclk 2>/dev/null; echo '" + PERFDELIM + "';" +
                    " cat /sys/class/kgsl/kgsl-3d0/gpu_available_frequencies 2>/dev/null; echo '" + PERFDELIM + "';" +
                    " cat /sys/class/kgsl/kgsl-3d0/devfreq/max_freq 2>/dev/null");
            Logger.info("TalbevoPerfStats", "ps4 ok=" + gpuResult.get("ok"));
            if (Boolean.TRUE.equals(gpuResult.get("ok"))) {
                String discovery = (String) gpuResult.get("shellOutput");
                if (discovery != null) {
                    String[] parts = discovery.split(PERFDELIM);
                    String devfreqList = parts.length > 0 ? parts[0].trim() : "";
                    if (!devfreqList.isEmpty()) {
                        // The first devfreq entry whose lowercase name contains kgsl, mali, gpu or
                        // g3d becomes the GPU path; later matches are ignored.
                        for (String entry : devfreqList.split("\\s+")) {
                            String lower = entry.toLowerCase();
                            if (lower.contains("kgsl") || lower.contains("mali") ||
                                    lower.contains("gpu") || lower.contains("g3d")) {
                                gpuDevfreqPath = "/sys/class/devfreq/" + entry;
                                Logger.info("TalbevoPerfStats", "devfreq GPU: " + gpuDevfreqPath);
                                break;
                            }
                        }
                    }
                    String maxGpuclkStr = parts.length > 1 ? parts[1].trim() : "";
                    if (!maxGpuclkStr.isEmpty()) {
                        try {
                            // Non-digits are stripped before parsing, e.g. "585000000\n" gives
                            // 585000000 Hz, which toMhz turns into 585.0 MHz; an empty result
                            // throws and is swallowed.
                            long hz = Long.parseLong(maxGpuclkStr.replaceAll("[^0-9]", ""));
                            if (hz > 0) maxGpuFreqMhz = toMhz(hz);
                        } catch (Exception ignored) {}
                    }
                    // Each later source is tried only while the maximum is still 0: max_gpuclk,
                    // then the largest available frequency, then devfreq max_freq, then direct
                    // file reads.
                    if (maxGpuFreqMhz == 0) {
                        String availFreqs = parts.length > 2 ? parts[2].trim() : "";
                        if (!availFreqs.isEmpty()) {
                            long maxHz = 0;
                            // Keeps the largest token, e.g. "300000000 585000000 450000000" gives
                            // 585000000.
                            for (String token : availFreqs.split("\\s+")) {
                                try {
                                    long hz = Long.parseLong(token.replaceAll("[^0-9]", ""));
                                    if (hz > maxHz) maxHz = hz;
                                } catch (Exception ignored) {}
                            }
                            if (maxHz > 0) maxGpuFreqMhz = toMhz(maxHz);
                        }
                    }
                    if (maxGpuFreqMhz == 0) {
                        String devfreqMax = parts.length > 3 ? parts[3].trim() : "";
                        if (!devfreqMax.isEmpty()) {
                            try {
                                long hz = Long.parseLong(devfreqMax.replaceAll("[^0-9]", ""));
                                if (hz > 0) maxGpuFreqMhz = toMhz(hz);
                            } catch (Exception ignored) {}
                        }
                    }
                    if (maxGpuFreqMhz == 0) {
                        // These files are read by this process directly rather than through the
                        // shell; readLongFile gives -1 for a missing or unreadable file, so the
                        // loop moves to the next path.
                        String[] maxFreqPaths = {
                            "/sys/class/kgsl/kgsl-3d0/max_gpuclk",
                            "/sys/class/kgsl/kgsl-3d0/devfreq/max_freq",
                            "/sys/class/devfreq/kgsl-3d0/max_freq"
                        };
                        for (String path : maxFreqPaths) {
                            long hz = readLongFile(new File(path));
                            if (hz > 0) {
                                maxGpuFreqMhz = toMhz(hz);
                                break;
                            }
                        }
                    }
                    Logger.info("TalbevoPerfStats", "GPU discovery: devfreq=" + gpuDevfreqPath + " maxFreqMhz=" + maxGpuFreqMhz);
                }
            }
        }

        // Per-cycle: [cpu_total] DELIM [app_stat] DELIM [gpu_busy]
        StringBuilder cmd = new StringBuilder();
        // pid is this app's own process id, so section 1 of the output is this process's /proc
        // stat line.
        cmd.append("head -1 /proc/stat; echo '").append(PERFDELIM).append("';")
           .append(" cat /proc/").append(pid).append("/stat; echo '").append(PERFDELIM).append("';");
        // The || reads gpu_busy_percentage only when reading load fails.
        if (gpuDevfreqPath != null) {
            cmd.append(" cat ").append(gpuDevfreqPath).append("/load 2>/dev/null")
               .append(" || cat ").append(gpuDevfreqPath).append("/gpu_busy_percentage 2>/dev/null");
        } else {
            cmd.append(" cat /sys/class/kgsl/kgsl-3d0/gpu_busy 2>/dev/null");
        }

        Map perfResult = SystemHelper.runAdbShell(context, "127.0.0.1", 5555, cmd.toString());
        // On shell failure every CPU and GPU key is set to 0.0 and the baselines are left
        // untouched, so the next good sample measures its delta across the failed interval.
        if (!Boolean.TRUE.equals(perfResult.get("ok"))) {
            if (logLevel <= 2) Logger.warn("TalbevoPerfStats", "ps1");
            data.put("cpuUsagePercent", 0.0);
            data.put("appCpuUsagePercent", 0.0);
            data.put("gpuUsagePercent", 0.0);
            data.put("gpuFreqMhz", 0.0);
            data.put("cpuTempCelsius", 0.0);
            data.put("gpuTempCelsius", 0.0);
            return;
        }
        String rawOutput = (String) perfResult.get("shellOutput");
        if (rawOutput == null) rawOutput = "";

        String[] sections = rawOutput.split(PERFDELIM);
        String statLine = sections.length > 0 ? sections[0].trim() : null;
        if (logLevel <= 2) Logger.info("TalbevoPerfStats", "ps2");

        // Only the aggregate line begins with "cpu" and a space; per-core lines such as "cpu0" do
        // not.
        if (statLine != null && statLine.startsWith("cpu ")) {
            try {
                String[] fields = statLine.split("\\s+");
                long user = Long.parseLong(fields[1]);
                long nice = Long.parseLong(fields[2]);
                long systemTime = Long.parseLong(fields[3]);
                long idle = Long.parseLong(fields[4]);
                long iowait = Long.parseLong(fields[5]);
                long irq = Long.parseLong(fields[6]);
                long softirq = Long.parseLong(fields[7]);
                // The total sums user through softirq, leaving out steal and later fields, and
                // idle includes iowait; e.g. a total delta of 1000 with an idle delta of 600 gives
                // (1000 - 600) * 100 / 1000 = 40%.
                long total = user + nice + systemTime + idle + iowait + irq + softirq;
                long idleTime = idle + iowait;
                // No percentage is produced on the first sample because prevTotalCpu is 0, but the
                // baselines are still stored so the next sample has a delta.
                if (prevTotalCpu > 0) {
                    long totalDelta = total - prevTotalCpu;
                    long idleDelta = idleTime - prevIdleCpu;
                    if (totalDelta > 0) {
                        data.put("cpuUsagePercent", (totalDelta - idleDelta) * 100.0 / totalDelta);
                    }
                }
                prevTotalCpu = total;
                prevIdleCpu = idleTime;
            } catch (Exception e) {
                if (logLevel <= 2) Logger.warn("TalbevoPerfStats", "cpu parse error: " + e);
            }
        }

        String appStatLine = sections.length > 1 ? sections[1].trim() : null;
        if (appStatLine != null) {
            try {
                String[] appFields = appStatLine.split("\\s+");
                // Zero-based fields 13 and 14 are utime and stime in clock ticks; these positions
                // hold only while the parenthesized process name in field 1 contains no spaces.
                if (appFields.length > 14) {
                    long utime = Long.parseLong(appFields[13]);
                    long stime = Long.parseLong(appFields[14]);
                    long appTotal = utime + stime;
                    if (prevAppCpu > 0 && prevTotalCpuAtApp > 0) {
                        long appDelta = appTotal - prevAppCpu;
                        // prevTotalCpu already holds this sample's total, so this is the system
                        // delta over the same interval as appDelta.
                        long totalDelta = prevTotalCpu - prevTotalCpuAtApp;
                        if (totalDelta > 0) {
                            // The app's share of all-CPU ticks is scaled by the core count, then
                            // clamped between 0 and this sample's overall CPU percentage when that
                            // was computed; e.g. 20 app ticks over 1000 total ticks on 8 cores
                            // gives 16%, within a 40% overall figure.
                            double appCpuPercent = appDelta * 100.0 / totalDelta * Runtime.getRuntime().availableProcessors();
                            Double globalCpuObject = (Double) data.get("cpuUsagePercent");
                            if (globalCpuObject != null) {
                                appCpuPercent = Math.min(globalCpuObject, Math.max(0.0, appCpuPercent));
                            }
                            data.put("appCpuUsagePercent", appCpuPercent);
                        }
                    }
                    prevAppCpu = appTotal;
                    // Stored even when no percentage was produced, so the pair stays aligned for
                    // the next sample.
                    prevTotalCpuAtApp = prevTotalCpu;
                }
            } catch (Exception ignored) {}
        }

        String gpuBusyStr = sections.length > 2 ? sections[2].trim() : null;
        if (logLevel <= 3) Logger.info("TalbevoPerfStats", "ps3");

        double gpuLoadPct = 0;
        if (gpuBusyStr != null && !gpuBusyStr.isEmpty()) {
            try {
                // First reading treats the value as a plain percent: the text before any '@' is
                // cut to its digits and kept only if it is 0 to 100, e.g. "35 %" gives 35, while a
                // counter pair such as "1234 5678" becomes 12345678 and is rejected.
                String digits = gpuBusyStr.split("@")[0].replaceAll("[^0-9]", "").trim();
                if (!digits.isEmpty()) {
                    long val = Long.parseLong(digits);
                    if (val >= 0 && val <= 100) gpuLoadPct = val;
                }
            } catch (Exception ignored) {}
        }

        // Second reading treats the value as busy and total counters, e.g. "1234 5678" gives 1234
        // * 100 / 5678 ≈ 21.7%; it runs only when the first reading left 0.
        if (gpuLoadPct == 0 && gpuBusyStr != null && !gpuBusyStr.isEmpty()) {
            try {
                String[] busyParts = gpuBusyStr.trim().split("\\s+");
                if (busyParts.length >= 2) {
                    long busyTime = Long.parseLong(busyParts[0]);
                    long totalTime = Long.parseLong(busyParts[1]);
                    if (totalTime > 0) gpuLoadPct = busyTime * 100.0 / totalTime;
                }
            } catch (Exception ignored) {}
        }

        // The current frequency comes from the kgsl gpuclk file, or else from the devfreq path's
        // cur_freq; it stays 0 when neither yields a positive number.
        long curFreqHz = readLongFile(new File("/sys/class/kgsl/kgsl-3d0/gpuclk"));
        double curFreqMhz = 0;
        if (curFreqHz > 0) {
            curFreqMhz = toMhz(curFreqHz);
        } else if (gpuDevfreqPath != null) {
            long hz = readLongFile(new File(gpuDevfreqPath, "cur_freq"));
            if (hz > 0) curFreqMhz = toMhz(hz);
        }

        // Raising the maximum to any higher current reading keeps the ratio below at or under
        // 100%; e.g. with no discovered maximum, a first reading of 300 MHz sets the maximum to
        // 300.
        if (curFreqMhz > maxGpuFreqMhz) maxGpuFreqMhz = curFreqMhz;

        // Used when no busy figure was read or it read as 0: load is estimated as current over
        // maximum frequency, e.g. 292.5 of 585 MHz gives 50%.
        if (gpuLoadPct == 0.0 && curFreqMhz > 0.0 && maxGpuFreqMhz > 0.0) {
            gpuLoadPct = Math.min(100.0, curFreqMhz / maxGpuFreqMhz * 100.0);
        }

        data.put("gpuUsagePercent", gpuLoadPct);
        data.put("gpuFreqMhz", curFreqMhz);

        // Each temperature comes from the first thermal zone whose type contains one of the hints,
        // or 0.0 when none matches.
        data.put("cpuTempCelsius", readThermalTemp(
                "cpu", "soc", "core", "cluster", "little", "big", "prime", "cpuss", "tsens_tz_sensor"));
        data.put("gpuTempCelsius", readThermalTemp(
                "gpu", "adreno", "mali", "g3d", "graphics", "gpuss"));

        // Fills the CPU keys that were skipped on a first sample or a parse error, so every
        // snapshot carries them.
        data.putIfAbsent("cpuUsagePercent", 0.0);
        data.putIfAbsent("appCpuUsagePercent", 0.0);
    }

    /**
     * Adds the system totals from /proc/meminfo in MB and this process's total PSS; any value that
     * cannot be read is reported as 0.0.
     */
    public void collectMemory(HashMap data) {
        try {
            long totalKb = 0;
            long availableKb = 0;
            BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            while ((line = r.readLine()) != null) {
                String[] parts = line.split("\\s+");
                if (parts.length < 2) continue;
                // Both values are in kB, e.g. MemTotal 3906250 gives about 3814.7 MB; used memory
                // is total minus MemAvailable, so a missing MemAvailable line reports all memory
                // as used.
                long val = Long.parseLong(parts[1]);
                if ("MemTotal:".equals(parts[0])) totalKb = val;
                if ("MemAvailable:".equals(parts[0])) availableKb = val;
            }
            r.close();
            if (totalKb > 0) {
                data.put("memTotalMb", totalKb / 1024.0);
                data.put("memUsedMb", (totalKb - availableKb) / 1024.0);
            }
        } catch (Exception ignored) {}

        if (!memInfoFailed) {
            try {
                Debug.MemoryInfo mi = new Debug.MemoryInfo();
                Debug.getMemoryInfo(mi);
                // getTotalPss is in kB, so dividing by 1024 gives MB.
                data.put("appMemoryMb", mi.getTotalPss() / 1024.0);
            } catch (Throwable t) {
                Logger.info("TalbevoPerfStats", "Debug.getMemoryInfo unavailable, disabling: " + t.getMessage());
                memInfoFailed = true;
            }
        }

        data.putIfAbsent("memTotalMb", 0.0);
        data.putIfAbsent("memUsedMb", 0.0);
        data.putIfAbsent("appMemoryMb", 0.0);
    }

    // --------- helpers ---------
    public static double toMhz(long hz) {
        // Picks the unit by size: above 1,000,000 the value is taken as Hz, above 1,000 as kHz,
        // otherwise as MHz already; e.g. 585000000 and 585000 both give 585.0, and 585 stays 585.
        if (hz > 1_000_000) return hz / 1_000_000.0;
        if (hz > 1_000) return hz / 1_000.0;
        return hz;
    }

    /**
     * Reads only the first line and keeps its digits, so "585000000 Hz" gives 585000000; returns
     * -1 for a missing, unreadable, empty or non-numeric file, which callers test with > 0.
     */
    public static long readLongFile(File f) {
        if (!f.exists()) return -1;
        if (!f.canRead()) return -1;
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line = r.readLine();
            if (line == null) return -1;
            line = line.replaceAll("[^0-9]", "").trim();
            if (line.isEmpty()) return -1;
            return Long.parseLong(line);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Scans thermal_zone0 through thermal_zone29 in order and returns the first plausible reading
     * from a zone whose type contains any hint; missing zones and parse failures are skipped
     * through the catch.
     */
    public static double readThermalTemp(String... typeHints) {
        for (int i = 0; i < 30; i++) {
            try {
                String type;
                try (BufferedReader typeReader = new BufferedReader(new FileReader("/sys/class/thermal/thermal_zone" + i + "/type"))) {
                    type = typeReader.readLine();
                }
                if (type == null) continue;
                String lower = type.toLowerCase().trim();
                boolean matches = false;
                for (String hint : typeHints) {
                    if (lower.contains(hint)) { matches = true; break; }
                }
                if (!matches) continue;
                String tempStr;
                try (BufferedReader tempReader = new BufferedReader(new FileReader("/sys/class/thermal/thermal_zone" + i + "/temp"))) {
                    tempStr = tempReader.readLine();
                }
                if (tempStr == null || tempStr.trim().isEmpty()) continue;
                double temp = Double.parseDouble(tempStr.trim());
                // Values above 1000 are taken as millidegrees, e.g. 45000 gives 45.0; readings
                // outside 10 to 120 °C are discarded and the scan continues.
                if (temp > 1000) temp /= 1000.0;
                if (temp >= 10 && temp <= 120) return temp;
            } catch (Exception ignored) {}
        }
        return 0.0;
    }
}
