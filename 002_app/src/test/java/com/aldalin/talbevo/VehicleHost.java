package com.aldalin.talbevo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;
import app.obrilix.HalDaemonManager;
import com.aldalin.talbevo.hal.HalApiServiceMain;
import io.flutter.plugin.common.BinaryMessenger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: the HAL daemon in this JVM on 127.0.0.1:19322 (HalApiClient's port), and a Dart side that records. */
final class VehicleHost implements BinaryMessenger.Host {
    static boolean daemonStarted;

    /** Starts the daemon once, as app_process would (its own main looper), and connects the app's client. */
    static void startDaemonAndClient() throws Exception {
        startDaemon();
        HalDaemonManager.start();
        idleUntil(() -> HalDaemonManager.halClient.isSocketConnected());
    }

    static synchronized void startDaemon() throws Exception {
        if (!daemonStarted) {
            Field mainLooper = Looper.class.getDeclaredField("sMainLooper");
            mainLooper.setAccessible(true);
            Looper robolectricMain = Looper.getMainLooper();
            mainLooper.set(null, null);
            new Thread(() -> HalApiServiceMain.main(new String[] {"19322"}), "main").start();
            for (int i = 0; i < 100; i++) {
                try (Socket s = new Socket("127.0.0.1", 19322)) { break; } catch (IOException e) { Thread.sleep(50); }
            }
            mainLooper.set(null, robolectricMain);
            daemonStarted = true;
        }
    }

    final BinaryMessenger messenger = new BinaryMessenger();
    final List<Object> events = new ArrayList<>();

    VehicleHost() {
        messenger.host = this;
    }

    /** Calls a method as Dart would and returns what came back: the value, "error code msg" or "notImplemented". */
    Object call(String channel, String method, Object args) {
        Object[] out = new Object[1];
        messenger.call(channel, method, args, new MethodChannel.Result() {
            @Override public void success(Object value) { out[0] = value; }
            @Override public void error(String code, String message, Object details) { out[0] = "error " + code + " " + message; }
            @Override public void notImplemented() { out[0] = "notImplemented"; }
        });
        return out[0];
    }

    /** Runs what reached the main looper (event deliveries) until done says so or 3 s passed. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The stream events that arrived, once 300 ms pass without another (at most 3 s for the first). */
    List<Object> awaitEvents() throws InterruptedException {
        idleUntil(() -> !events.isEmpty());
        for (int seen = -1; seen != events.size(); ) {
            seen = events.size();
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Object> got = new ArrayList<>(events);
        events.clear();
        return got;
    }

    @Override public void onInvoke(String channel, String method, Object arguments, MethodChannel.Result reply) {}

    @Override public void onEvent(String channel, String kind, Object value) {
        events.add(kind.equals("event") ? value : kind + " " + value);
    }
}
