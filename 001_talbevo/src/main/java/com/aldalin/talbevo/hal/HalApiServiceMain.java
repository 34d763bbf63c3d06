package com.aldalin.talbevo.hal;

import talbevo.cluster.ApiTcpServer;
import talbevo.cluster.AesStrings;
import talbevo.cluster.SeedHandler;
import talbevo.cluster.DaemonTask;
import talbevo.cluster.BodyworkRpc;
import talbevo.cluster.HalDeviceRegistry;
import talbevo.cluster.AesKeySeedHandler;
import talbevo.cluster.DaemonLog;
import talbevo.cluster.RegistrationPoller;
import talbevo.cluster.HalEventDispatcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.system.Os;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Daemon entry point. Starts the HAL API TCP server on the port given as
 * the first argument, picking the CarAdapter backend when its classes are
 * present, and then pumps the main looper.
 *
 * <h2>Command line</h2>
 * <pre>
 *   HalApiServiceMain &lt;tcpPort&gt;
 * </pre>
 */
public final class HalApiServiceMain {

    /**
     * Null or empty arguments exit with status 1 before the session, looper or backend are
     * touched.
     */
    public static void main(String[] args) {
        if (args == null || args.length < 1) {
            System.err.println("usage: HalApiServiceMain <tcpPort>");
            System.exit(1);
            return;
        }

        int tcpPort;
        try {
            // Only the number format is checked here; the value is passed to ApiTcpServer without
            // a range check.
            tcpPort = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            System.err.println("invalid port: " + args[0]);
            System.exit(1);
            // The compiler does not know System.exit never returns, so this return keeps tcpPort
            // definitely assigned below.
            return;
        }

        // Become session leader; failure is only logged.
        try {
            // setsid fails if the process already leads a process group, so the daemon keeps
            // running in its current session.
            Os.setsid();
        } catch (Throwable e) {
            DaemonLog.info("HalApiServiceMain", "setsid skipped: " + e.getMessage());
        }

        // Prepare the main Looper first. The rest of this method
        // runs on the main thread.
        Looper.prepareMainLooper();

        try {
            AesStrings ctx = BodyworkRpc.createSystemContext();

            // Shared event dispatcher.
            HalEventDispatcher dispatcher = new HalEventDispatcher();

            // Decide event source: CarAdapter or the fallback backend.
            boolean carAdapterAvailable = false;
            try {
                // Only the class's presence is probed; nothing is created here, so a present class
                // does not mean the car service is reachable.
                Class.forName("com.ts.lib.caradapter.CarAdapterManager");
                carAdapterAvailable = true;
            } catch (ClassNotFoundException e) {
                // CarAdapter not present, fall through to the fallback
            }

            AtomicBoolean registryReady = new AtomicBoolean(false);

            HalDeviceRegistry deviceRegistry;
            SeedHandler seedHandler;

            if (carAdapterAvailable) {
                DaemonLog.info("HalApiServiceMain", "m1");
                // Use the full CarAdapter-based registry
                HalDl5DeviceRegistry registry = new HalDl5DeviceRegistry(ctx, dispatcher);
                // Keep this order: connect, prime the snapshots, build the device registry, then set
                // registryReady, so the TCP server never sees a ready but unprimed registry.
                registry.connectAndRegister();

                // Prime with a one-shot status read
                registry.primeInitialSnapshots();

                deviceRegistry = new HalDeviceRegistry(ctx, dispatcher, registry);
                registryReady.set(true);
                seedHandler = new AesKeySeedHandler();
            } else {
                DaemonLog.info("HalApiServiceMain", "m2");
                // Fallback backend without a registry
                deviceRegistry = new HalDeviceRegistry(ctx, dispatcher, null);

                AtomicBoolean pollPending = new AtomicBoolean(false);
                AtomicLong lastPollTime = new AtomicLong(0);
                AtomicInteger lastListenerCount = new AtomicInteger(0);
                AtomicInteger stableCount = new AtomicInteger(0);
                AtomicInteger emptyAttempts = new AtomicInteger(0);
                // Bound to the main looper, so its posted work runs on the thread that later pumps
                // loopWithRecovery; the looper must already be prepared above.
                Handler mainHandler = new Handler(Looper.getMainLooper());

                // This method never sets registryReady on this path; the flag is only handed to
                // the poller.
                seedHandler = new RegistrationPoller(registryReady, deviceRegistry,
                        stableCount, lastPollTime, pollPending,
                        mainHandler, lastListenerCount, emptyAttempts);
            }

            ApiTcpServer tcpServer = new ApiTcpServer(tcpPort, deviceRegistry, dispatcher,
                    registryReady, seedHandler);
            // Start the accept loop once, on a non-daemon thread.
            if (!tcpServer.running) {
                tcpServer.running = true;
                Thread acceptThread = new Thread(new DaemonTask(tcpServer, 2), "HalApiTcpAccept");
                // A non-daemon thread keeps the process alive even if the main thread leaves the
                // pump.
                acceptThread.setDaemon(false);
                acceptThread.start();
            }

            DaemonLog.info("HalApiServiceMain", "HalApiServiceMain ready on port " + tcpPort);

            // Block on the main Looper for the lifetime of the process.
            loopWithRecovery(dispatcher);
        } catch (Throwable t) {
            Log.e("HalApiServiceMain", "fatal startup failure", t);
            DaemonLog.writeLog("E", "HalApiServiceMain", "fatal startup failure", t);
            t.printStackTrace();
            // Status 2 separates startup failures from the usage errors that exit with 1.
            System.exit(2);
        }
    }

    /**
     * Pumps the main looper, recovering from any exception thrown out of
     * a main-looper dispatch.
     *
     * <p>After logging the throwable, the current gearbox auto mode type is
     * re-read and pushed to the {@link HalEventDispatcher} as a synthetic
     * change event, then the pump is restarted.
     */
    public static void loopWithRecovery(HalEventDispatcher dispatcher) {
        while (true) {
            try {
                // loop() returns only once the main looper quits, which ends the pump for good.
                Looper.loop();
                return;
            } catch (Throwable t) {
                Log.e("HalApiServiceMain", "swallowed exception from main-looper dispatch; daemon continuing", t);
                DaemonLog.writeLog("E", "HalApiServiceMain",
                        "swallowed exception from main-looper dispatch; daemon continuing", t);
                // Re-fire a synthetic gearbox event with the current
                // autoModeType; skipped if the device singleton is missing.
                try {
                    // Reflection means a missing class or method only sends recovery into the
                    // catch below.
                    Class<?> gearboxDev = Class.forName(
                            "android.hardware.bydauto.gearbox.BYDAutoGearboxDevice");
                    // Null context passed to getInstance
                    java.lang.reflect.Method getInstance =
                            gearboxDev.getMethod("getInstance", Context.class);
                    // getInstance is static, so the receiver is null; the context argument is null
                    // as well.
                    Object dev = getInstance.invoke(null, (Context) null);
                    if (dev == null) {
                        DaemonLog.warn("HalApiServiceMain",
                            "gearbox recovery skipped: device singleton not initialized");
                        // Restarts the pump without dispatching a recovery event.
                        continue;
                    }
                    java.lang.reflect.Method getModeType =
                            gearboxDev.getMethod("getGearboxAutoModeType");
                    // A null result fails on unboxing and is caught below like any other recovery
                    // error.
                    int level = (Integer) getModeType.invoke(dev);
                    JSONObject recovered = new JSONObject();
                    recovered.put("level", level);
                    dispatcher.dispatch(
                            "gearbox.onGearboxAutoModeTypeChanged",
                            recovered, true);
                    DaemonLog.info("HalApiServiceMain",
                        "gearbox state recovered: autoModeType=" + level);
                } catch (Throwable recoverEx) {
                    DaemonLog.warnWithError("HalApiServiceMain",
                            "gearbox state recovery failed", recoverEx);
                }
                // Loop re-enters and dispatch restarts with whatever
                // messages are queued.
            }
        }
    }
}
