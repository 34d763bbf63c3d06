package com.aldalin.talbevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.IPinItemRequest;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import io.flutter.plugin.common.MethodChannel;
import actions.NoTargetMethodHandler;

import app.obrilix.AppLaunchChannelsTest;
import app.vision.EncryptedStrings;

import com.aldalin.talbevo.services.TalbevoBottomBarOverlayService;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Start: builds an activity or the overlay service of the app (MainActivity unless args name another)
 * under Robolectric and plays the Dart side on standard input: {@code call <channel> <method> [json args]},
 * {@code listen <channel> [json args]}, {@code cancel <channel>}, and the system's part of a pin request,
 * {@code pin {packageName, shortcutId, label, intentUri}}. Each reply, error, event and each
 * call the Java side makes towards Dart is printed as a line. Robolectric's clock follows the real one.
 */
public final class AppLauncher {

    public static void main(String[] args) {
        System.setProperty("talbevo.app.activity", args.length > 0 ? args[0] : "com.aldalin.talbevo.MainActivity");
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.err.println("start failed: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 2);
    }

    /** JSON as the standard message codec hands it to Java: maps, lists, Integer/Long, Double, String, Boolean. */
    static Object fromJson(Object json) {
        if (json instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(fromJson(((JSONArray) json).opt(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    static String toJson(Object value) {
        return String.valueOf(JSONObject.wrap(value));
    }

    static MethodChannel.Result printer(String label) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(label + " -> " + toJson(result));
            }

            @Override
            public void error(String code, String message, Object details) {
                System.out.println(label + " -> error " + code + ": " + message);
            }

            @Override
            public void notImplemented() {
                System.out.println(label + " -> notImplemented");
            }
        };
    }

    static void handle(BinaryMessenger messenger, String line) throws Exception {
        String[] parts = line.trim().split("\\s+", 4);
        switch (parts[0]) {
            case "call":
                Object callArgs = parts.length > 3 ? fromJson(new JSONTokener(parts[3]).nextValue()) : null;
                messenger.call(parts[1], parts[2], callArgs, printer(parts[1] + "." + parts[2]));
                break;
            case "listen":
                String[] listen = line.trim().split("\\s+", 3);
                Object listenArgs = listen.length > 2 ? fromJson(new JSONTokener(listen[2]).nextValue()) : null;
                System.out.println(parts[1] + " listen -> " + messenger.listen(parts[1], listenArgs));
                break;
            case "cancel":
                System.out.println(parts[1] + " cancel -> " + messenger.cancel(parts[1]));
                break;
            case "pin":
                pin((Map<?, ?>) fromJson(new JSONTokener(line.trim().split("\\s+", 2)[1]).nextValue()));
                break;
            default:
                System.out.println("? call <channel> <method> [json] | listen <channel> [json] | cancel <channel> | pin <json>");
        }
    }

    /**
     * The system's part when another app asks to pin a shortcut (an 8x8 icon): the request goes to the
     * activity the app's manifest names for CONFIRM_PIN_SHORTCUT; accepting it pins the shortcut in LauncherApps.
     */
    public static void pin(Map<?, ?> args) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Context other = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return (String) args.get("packageName");
            }
        };
        ShortcutInfo info = new ShortcutInfo.Builder(other, (String) args.get("shortcutId"))
                .setShortLabel((String) args.get("label"))
                .setIntent(Intent.parseUri((String) args.get("intentUri"), Intent.URI_INTENT_SCHEME))
                .setIcon(Icon.createWithBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))).build();
        Intent intent = new Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT).setPackage(app.getPackageName())
                .putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, new LauncherApps.PinItemRequest(new IPinItemRequest.Default() {
                    @Override
                    public ShortcutInfo getShortcutInfo() {
                        return info;
                    }

                    @Override
                    public boolean accept(Bundle options) {
                        shadowOf(app.getSystemService(LauncherApps.class)).addDynamicShortcut(info);
                        return true;
                    }
                }, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT));
        String target = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), intent.setClassName(app, target)).setup();
    }

    /**
     * Starts the class and gives the messenger the Dart side talks on: a Flutter activity's engine; the
     * overlay service's bar engine, started as the app starts it (START with the store key and the bar on);
     * for the cluster map, the nav publish channel bound as MainActivity binds it.
     */
    static BinaryMessenger start(Class<?> type) {
        if (Service.class.isAssignableFrom(type)) {
            byte[] blob = EncryptedStrings.readBlob(RuntimeEnvironment.getApplication());
            Intent intent = new Intent("com.aldalin.talbevo.overlay.START")
                    .putExtra("k", Base64.encodeToString(Arrays.copyOfRange(blob, 6, 22), Base64.NO_WRAP))
                    .putExtra("overlay_bar_enabled", true);
            Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 0).get();
            FlutterEngine engine = ((TalbevoBottomBarOverlayService) service).flutterEngine;
            return engine != null ? engine.getDartExecutor().getBinaryMessenger() : new BinaryMessenger();
        }
        Activity activity = Robolectric.buildActivity(type.asSubclass(Activity.class)).setup().get();
        if (activity instanceof FlutterActivity) return ((FlutterActivity) activity).delegate.flutterEngine.getDartExecutor().getBinaryMessenger();
        BinaryMessenger messenger = new BinaryMessenger();
        new MethodChannel(messenger, "talbevo_cluster_nav_publish").setMethodCallHandler(new NoTargetMethodHandler(3));
        return messenger;
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = AppLaunchChannelsTest.StartingLauncherApps.class)
    public static final class Host {
        @Test
        public void serve() throws Exception {
            Class<?> type = Class.forName(System.getProperty("talbevo.app.activity"));
            // The app runs as the process app_process would start: its own process id (perf stats read /proc/<pid>).
            ShadowProcess.setPid((int) ProcessHandle.current().pid());
            // Android grants the manifest's install-time permissions; the runtime ones wait for their dialogs.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET",
                    "android.permission.BLUETOOTH", "android.permission.FOREGROUND_SERVICE");
            BinaryMessenger messenger = start(type);
            messenger.host = new BinaryMessenger.Host() {
                @Override
                public void onInvoke(String channel, String method, Object arguments, MethodChannel.Result reply) {
                    System.out.println("to dart " + channel + "." + method + " " + toJson(arguments));
                    if (reply != null) reply.notImplemented();
                }

                @Override
                public void onEvent(String channel, String kind, Object value) {
                    System.out.println(channel + " " + kind + " " + toJson(value));
                }
            };
            System.out.println("started " + type.getName());
            LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    for (String line; (line = in.readLine()) != null; ) lines.add(line);
                } catch (Exception ignored) {
                }
                lines.add("\u0004");
            });
            reader.setDaemon(true);
            reader.start();
            long realStart = System.nanoTime(), fakeStart = SystemClock.uptimeMillis();
            while (true) {
                String line = lines.poll(20, TimeUnit.MILLISECONDS);
                if ("\u0004".equals(line)) break;
                long behind = (System.nanoTime() - realStart) / 1_000_000 - (SystemClock.uptimeMillis() - fakeStart);
                if (behind > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
                if (line != null && !line.isBlank()) {
                    try {
                        handle(messenger, line);
                    } catch (Exception e) {
                        System.out.println("bad line: " + e);
                    }
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
