/*
 * Exposes phone functions of a Bluetooth hands-free link to a Flutter UI: initialize creates one
 * bridge, stores it in the static instance, and attaches it to a method channel and an event
 * channel. Dialing, phonebook refresh and status reads first call connectProfiles, which asks the
 * adapter for the HFP client and PBAP client proxies. They then pick the first connected HFP
 * device and call hidden proxy methods by reflection, using method names from HalStringStore.
 * Contacts and the call log are read through content resolver queries and returned as lists of
 * maps. Each request answers through the MethodChannel.Result it was given, while connection
 * changes are pushed to eventSink on the main thread.
 */
package app.obrilix;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.CallLog;
import android.provider.Settings;

import app.talbevo.bridge.TypedDelegate;
import talbevo.channel.ChannelDispatcher;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.EventChannel;
import io.flutter.embedding.engine.FlutterEngine;
import app.vision.HalStringStore;
import app.vision.Logger;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PhoneBridge {

    /**
     * Checked in this order by requestPermissions and checkPermissionState; checkPermissionState
     * pairs each entry with the app-op at the same index in appOpNames, so the two arrays must
     * keep the same length and order.
     */
    public static final String[] requiredPermissions = {"android.permission.READ_CONTACTS", "android.permission.READ_CALL_LOG",
            "android.permission.CALL_PHONE"};
    public static final String[] appOpNames = {"android:read_contacts", "android:read_call_log", "android:call_phone"};
    /**
     * Subset whose denial clears allGranted in checkPermissionState; a permission missing from
     * this list only shows up in its own per-key flag.
     */
    public static final String[] readPermissions = {"android.permission.READ_CONTACTS", "android.permission.READ_CALL_LOG"};

    /** Permission request waiting for the activity's result. */
    public static MethodChannel.Result pendingPermissionResult;
    /**
     * Most recent bridge made by initialize; replacing it detaches the old bridge's event sink and
     * status receiver.
     */
    public static PhoneBridge instance;

    public final Context context;
    public final BluetoothAdapter bluetoothAdapter;
    public final Activity activity;

    /**
     * Null while no Dart listener is attached, and emitConnectionEvent drops events while it is
     * null.
     */
    public EventChannel.EventSink eventSink;
    public BluetoothProfile hfpProfile;
    public BluetoothProfile pbapProfile;

    /**
     * Set from getProfileProxy's return value, so each proxy is requested at most once until
     * closeProfiles resets the flags; a false return leaves the flag clear and the next
     * connectProfiles call retries.
     */
    public boolean hfpRequested;
    public boolean pbapRequested;
    public boolean receiverRegistered;

    public ProfileServiceListener profileListener;
    public ProfileEventReceiver statusReceiver;
    /**
     * emitConnectionEvent posts through this handler so the event sink is used on the main thread,
     * whatever thread raised the event.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The adapter lookup is wrapped so that a device without Bluetooth, or one where the lookup
     * throws, still yields a bridge with a null adapter; the Bluetooth methods then return early
     * or report failure.
     */
    public PhoneBridge(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        BluetoothAdapter adapter = null;
        try {
            adapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Throwable t) {
            Logger.warn("TalbevoPhone", "BluetoothAdapter unavailable", t);
        }
        this.bluetoothAdapter = adapter;
    }

    /**
     * Sends type "connection", the given reason and every key from buildStatus, so a listener gets
     * the full state with each change rather than a delta. buildStatus runs on the caller's
     * thread; only delivery is posted to the main handler.
     */
    public static void emitConnectionEvent(PhoneBridge bridge, String reason) {
        if (bridge.eventSink == null) {
            return;
        }
        HashMap<String, Object> event = new HashMap<>();
        event.put("type", "connection");
        event.put("reason", reason);
        event.putAll(bridge.buildStatus());
        bridge.mainHandler.post(new DispatchResultTask(bridge, event, 0));
    }

    /**
     * Can be called again for a new engine: the previous bridge loses its sink and receiver before
     * the new one replaces instance, so only the latest bridge emits events. The channel names
     * must match the ones the Dart side opens.
     */
    public static void initialize(FlutterEngine engine, Context context, Activity activity) {
        PhoneBridge previous = instance;
        if (previous != null) {
            previous.eventSink = null;
            previous.unregisterStatusReceiver();
        }
        PhoneBridge bridge = new PhoneBridge(context, activity);
        instance = bridge;
        new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "talbevo_phone")
            .setMethodCallHandler(new ChannelDispatcher(6, bridge));
        new EventChannel(engine.getDartExecutor().getBinaryMessenger(), "talbevo_phone_events")
            .setStreamHandler(new TypedDelegate(23, bridge));
    }

    /**
     * Needs both proxies and a connected HFP device. Every failure, including reflection errors,
     * reports result.success(false), and a non-Boolean return counts as true.
     */
    public void refreshPhonebook(MethodChannel.Result result) {
        // getProfileProxy delivers the proxy later through profileListener, so a first call can
        // still find the fields null and report false.
        connectProfiles();
        BluetoothProfile pbap = pbapProfile;
        if (pbap == null || hfpProfile == null) {
            result.success(false);
            return;
        }
        try {
            List<BluetoothDevice> devices = connectedHfpDevices();
            // Only the first connected HFP device is used, here as in dial and buildStatus.
            BluetoothDevice device = devices != null && !devices.isEmpty() ? devices.get(0) : null;
            if (device == null) { result.success(false); return; }
            // If the proxy class has no method with this name and signature, NoSuchMethodException
            // lands in the catch and reports false.
            java.lang.reflect.Method m = pbap.getClass().getMethod(HalStringStore.get(15), BluetoothDevice.class);
            Object out = m.invoke(pbap, device);
            result.success(out instanceof Boolean ? ((Boolean) out).booleanValue() : true);
        } catch (Throwable t) {
            Logger.warn("TalbevoPhone", "phonebookRefresh", t);
            result.success(false);
        }
    }

    /**
     * Rejects null and whitespace-only input before touching Bluetooth; " 555 " is sent as "555".
     * Unlike refreshPhonebook, failures come back as result.error with a distinct code for each
     * case.
     */
    public void dial(Object raw, MethodChannel.Result result) {
        if (raw == null) { result.error("invalid", "number required", null); return; }
        String number = raw.toString().trim();
        if (number.isEmpty()) { result.error("invalid", "number empty", null); return; }
        connectProfiles();
        BluetoothProfile hfp = hfpProfile;
        if (hfp == null) { result.error("no_hfp", "HFP not available", null); return; }
        try {
            List<BluetoothDevice> devices = connectedHfpDevices();
            BluetoothDevice device = devices != null && !devices.isEmpty() ? devices.get(0) : null;
            if (device == null) { result.error("no_device", "No HFP device", null); return; }
            java.lang.reflect.Method m = hfp.getClass().getMethod(HalStringStore.get(14), BluetoothDevice.class, String.class);
            // The proxy method's return value is ignored, so success only means the call did not
            // throw.
            m.invoke(hfp, device, number);
            result.success(true);
        } catch (Throwable t) {
            Logger.error("TalbevoPhone", "dial", t);
            result.error("dial_failed", t.getMessage(), null);
        }
    }

    /**
     * Tries four targets in order and answers with the tag of the first that worked, or false if
     * none did. The broadcast is only sent when the vendor settings package is installed, because
     * sendBroadcast gives no sign of whether anything received it.
     */
    public void openBluetoothSettings(MethodChannel.Result result) {
        final Context appContext = context;
        final android.content.pm.PackageManager pm = appContext.getPackageManager();

        // Try 1: BYD broadcast.
        try {
            Intent broadcast = new Intent(HalStringStore.get(10));
            broadcast.setPackage(HalStringStore.get(1));
            boolean bydPresent;
            try {
                // getPackageInfo throws NameNotFoundException for a missing package, which the
                // inner catch turns into a false flag so control moves on to the launch intent.
                appContext.getPackageManager().getPackageInfo(HalStringStore.get(1), 0);
                bydPresent = true;
            } catch (Throwable ignored) {
                Logger.debug("TalbevoPhone", "openBluetoothSettings: BYD settings package absent, falling through");
                bydPresent = false;
            }
            if (bydPresent) {
                appContext.sendBroadcast(broadcast);
                Logger.debug("TalbevoPhone", "openBluetoothSettings: sent BYD broadcast");
                result.success("bydBtSettingsBroadcast");
                return;
            }
        } catch (Exception e) {
            Logger.debug("TalbevoPhone", "openBluetoothSettings: BYD broadcast failed: " + e);
        }

        // Try 2: launch intent of the vendor Bluetooth call app.
        Intent launch = pm.getLaunchIntentForPackage(HalStringStore.get(0));
        // getLaunchIntentForPackage returns null when the package is absent or has no launcher
        // activity, which skips to the stock settings try.
        if (launch != null) {
            // NEW_TASK is needed because startSettingsActivity starts from the stored context,
            // which may not be an Activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (startSettingsActivity(launch, "bydBtCall")) { result.success("bydBtCall"); return; }
        }

        // Try 3: Stock BLUETOOTH_SETTINGS action.
        Intent stockIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        stockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (startSettingsActivity(stockIntent, "stockBtSettings")) { result.success("stockBtSettings"); return; }

        // Try 4: Generic settings fallback.
        Intent fallback = new Intent(Settings.ACTION_SETTINGS);
        fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (startSettingsActivity(fallback, "generalSettings")) { result.success("generalSettings"); return; }

        Logger.warn("TalbevoPhone", "openBluetoothSettings: no suitable activity found");
        result.success(false);
    }

    /**
     * Returns true unless startActivity throws, letting openBluetoothSettings chain its fallbacks;
     * an ActivityNotFoundException for an unavailable settings screen yields false.
     */
    public boolean startSettingsActivity(Intent intent, String tag) {
        Logger.debug("TalbevoPhone", "openBluetoothSettings[" + tag + "] starting");
        try {
            context.startActivity(intent);
            Logger.debug("TalbevoPhone", "openBluetoothSettings[" + tag + "] started");
            return true;
        } catch (Exception e) {
            Logger.debug("TalbevoPhone", "openBluetoothSettings[" + tag + "] failed: " + e);
            return false;
        }
    }

    /**
     * Can be called before every operation: the listener is created once and each proxy is
     * requested only while its flag is false.
     */
    public void connectProfiles() {
        BluetoothAdapter adapter = bluetoothAdapter;
        if (adapter == null) return;
        if (profileListener == null) profileListener = new ProfileServiceListener(this);
        // 16 and 17 are the hidden HFP client and PBAP client profile ids.
        if (!hfpRequested) {
            hfpRequested = adapter.getProfileProxy(context, profileListener, 16);
        }
        if (!pbapRequested) {
            pbapRequested = adapter.getProfileProxy(context, profileListener, 17);
        }
    }

    /**
     * Closes each held proxy with the same profile id it was requested with, then clears both
     * flags even without an adapter, so the next connectProfiles call requests fresh proxies.
     */
    public void closeProfiles() {
        BluetoothAdapter adapter = bluetoothAdapter;
        if (adapter != null) {
            if (hfpProfile != null) {
                try { adapter.closeProfileProxy(16, hfpProfile); } catch (Throwable t) { Logger.warn("TalbevoPhone", "closeProfileProxy HFP", t); }
                hfpProfile = null;
            }
            if (pbapProfile != null) {
                try { adapter.closeProfileProxy(17, pbapProfile); } catch (Throwable t) { Logger.warn("TalbevoPhone", "closeProfileProxy PBAP", t); }
                pbapProfile = null;
            }
        }
        hfpRequested = false;
        pbapRequested = false;
    }

    /**
     * Answers at once with granted false when there is no activity, or granted true when nothing
     * is missing; otherwise it stores result and asks only for the missing permissions, so the
     * reply comes from the activity's permission result for request code 5207.
     */
    public void requestPermissions(MethodChannel.Result result) {
        Activity act = activity;
        if (act == null) {
            Map<String, Object> state = new HashMap<>();
            state.put("granted", false);
            result.success(state);
            return;
        }
        // Only one request can wait at a time; an older one is failed with "superseded" so its
        // Dart caller does not wait forever, and the call is guarded in case that result can no
        // longer be answered.
        MethodChannel.Result prev = pendingPermissionResult;
        if (prev != null) {
            pendingPermissionResult = null;
            try { prev.error("superseded", "Permission request abandoned", null); } catch (Throwable t) { Logger.warn("TalbevoPhone", "abandoned permission result", t); }
        }
        List<String> missing = new ArrayList<>(requiredPermissions.length);
        for (String permission : requiredPermissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        String[] missingArray = missing.toArray(new String[0]);
        if (missingArray.length == 0) {
            Map<String, Object> state = new HashMap<>();
            state.put("granted", true);
            result.success(state);
            return;
        }
        pendingPermissionResult = result;
        // Returns without answering result, which stays in pendingPermissionResult.
        act.requestPermissions(missingArray, 5207);
    }

    /**
     * Reads the phonebook provider whose URI and column names come from HalStringStore; a null
     * cursor returns an empty list rather than an error.
     */
    public void getContacts(MethodChannel.Result result) {
        List<Map<String, Object>> out = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] projection = new String[]{
                    "_id",
                    HalStringStore.get(3),
                    HalStringStore.get(4),
                    HalStringStore.get(5),
            };
            cursor = context.getContentResolver().query(
                    Uri.parse(HalStringStore.get(2)),
                    projection, null, null, null);
            if (cursor == null) {
                Logger.debug("TalbevoPhone", "getContacts: provider returned null cursor (no HFP phone / phonebook not downloaded)");
                result.success(out);
                return;
            }
            // getColumnIndex returns -1 for an absent column, so each read below falls back to an
            // empty string, 0 or null instead of throwing.
            int idCol = cursor.getColumnIndex("_id");
            int nameCol = cursor.getColumnIndex(projection[1]);
            int normCol = cursor.getColumnIndex(projection[2]);
            int typeCol = cursor.getColumnIndex(projection[3]);
            Set<String> seen = new HashSet<>();
            while (cursor.moveToNext()) {
                String name = nameCol >= 0 ? cursor.getString(nameCol) : "";
                String number = normCol >= 0 ? cursor.getString(normCol) : "";
                if (name == null) name = "";
                if (number == null) number = "";
                // Rows with neither a name nor a number are skipped.
                if (name.isEmpty() && number.isEmpty()) continue;
                // Duplicates are judged by name plus digits: "Ann" with "+1 (555) 010" and "Ann"
                // with "+1555010" both give the key "Ann|+1555010", so only the first row is kept.
                String key = name + "|" + digitsOnly(number);
                if (!seen.add(key)) continue;
                Map<String, Object> row = new HashMap<>();
                row.put("contactId", idCol >= 0 ? cursor.getLong(idCol) : 0L);
                row.put("name", name);
                row.put("number", number);
                row.put("label", typeCol >= 0 ? cursor.getString(typeCol) : null);
                out.add(row);
            }
            // getCount is the raw row count, so the log shows how many rows de-duplication
            // removed.
            Logger.debug("TalbevoPhone", "getContacts: " + cursor.getCount() + " rows, " + out.size() + " after de-dup");
        } catch (SecurityException se) {
            Logger.warn("TalbevoPhone", "getContacts: contact provider read denied", se);
            result.error("permission", "contact provider read denied", null);
            return;
        } catch (Throwable t) {
            Logger.warn("TalbevoPhone", "getContacts query", t);
            result.error("query_failed", t.getMessage(), null);
            return;
        } finally {
            if (cursor != null) cursor.close();
        }
        // Reached only after the finally block has closed the cursor.
        result.success(out);
    }

    /**
     * Checks READ_CALL_LOG itself before querying. args sets the row limit: an Integer is used
     * directly, anything else is parsed from its string, and null or unparsable input keeps 100;
     * "25" gives 25 rows and "abc" gives 100.
     */
    public void getCallLog(Object args, MethodChannel.Result result) {
        int perm = context.checkSelfPermission(Manifest.permission.READ_CALL_LOG);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            result.error("permission", "call log read not permitted", null);
            return;
        }
        int limit = 100;
        if (args instanceof Integer) limit = (Integer) args;
        else if (args != null) {
            try {
                limit = Integer.parseInt(args.toString());
            } catch (Throwable ignored) {
                limit = 100;
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] projection = new String[]{
                    CallLog.Calls._ID,
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.TYPE,
                    CallLog.Calls.DATE,
                    CallLog.Calls.DURATION,
            };
            // Sorted newest first, so the limit keeps the most recent calls.
            cursor = context.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI, projection, null, null,
                    CallLog.Calls.DATE + " DESC");
            if (cursor != null) {
                int count = 0;
                // With a zero or negative limit the loop body never runs and the list stays empty.
                while (cursor.moveToNext() && count < limit) {
                    Map<String, Object> row = new HashMap<>();
                    // Columns are read by position, which relies on the projection order above.
                    row.put("id", cursor.getLong(0));
                    row.put("number", cursor.getString(1));
                    row.put("name", cursor.getString(2));
                    row.put("type", cursor.getInt(3));
                    row.put("dateMs", cursor.getLong(4));
                    row.put("durationSec", cursor.getLong(5));
                    out.add(row);
                    count++;
                }
            }
        } catch (Throwable t) {
            Logger.warn("TalbevoPhone", "getCallLog query", t);
            result.error("query_failed", t.getMessage(), null);
            return;
        } finally {
            if (cursor != null) cursor.close();
        }
        result.success(out);
    }

    /**
     * Keeps ASCII digits, and a plus sign only when nothing has been kept yet; "+44 (20) 7+1"
     * becomes "+442071" and "1+2" becomes "12". A null value throws, so callers pass non-null
     * strings.
     */
    public static String digitsOnly(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= '0' && c <= '9') || (c == '+' && sb.length() == 0)) sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Clears both fields even when nothing was registered, and logs rather than rethrows if
     * unregisterReceiver fails, so initialize can call it on the previous bridge without checks.
     */
    public void unregisterStatusReceiver() {
        if (!receiverRegistered || statusReceiver == null) {
            receiverRegistered = false;
            statusReceiver = null;
            return;
        }
        try { context.unregisterReceiver(statusReceiver); }
        catch (Throwable t) { Logger.warn("TalbevoPhone", "unregisterReceiver", t); }
        statusReceiver = null;
        receiverRegistered = false;
    }

    /**
     * Always holds btEnabled, batteryLevel, signalStrength and hfpConnected, with -1 meaning
     * unknown level. deviceName and deviceAddress are set when Bluetooth is off or a connected
     * device is found, so with Bluetooth on but no device they are absent.
     */
    public HashMap<String, Object> buildStatus() {
        HashMap<String, Object> out = new HashMap<>();
        boolean btEnabled = false;
        BluetoothAdapter adapter = bluetoothAdapter;
        if (adapter != null && adapter.isEnabled()) btEnabled = true;
        out.put("btEnabled", btEnabled);
        out.put("batteryLevel", -1);
        out.put("signalStrength", -1);
        if (!btEnabled) {
            out.put("hfpConnected", false);
            out.put("deviceName", "");
            out.put("deviceAddress", "");
            return out;
        }
        connectProfiles();
        connectProfiles();

        // Starts true, but a missing proxy, a null or empty device list, or a reflection error
        // turns it false.
        boolean hfpConnected = true;
        if (hfpProfile != null) {
            try {
                List<BluetoothDevice> connected = connectedHfpDevices();
                if (connected == null || connected.isEmpty()) hfpConnected = false;
            } catch (Throwable t) {
                hfpConnected = false;
            }
        } else {
            hfpConnected = false;
        }
        out.put("hfpConnected", hfpConnected);
        if (hfpConnected && hfpProfile != null) {
            try {
                // The device list is read again here; a failure in this block leaves the values
                // already put, including -1 for battery and signal.
                List<BluetoothDevice> connected = connectedHfpDevices();
                if (connected != null && !connected.isEmpty()) {
                    BluetoothDevice device = connected.get(0);
                    String name = "";
                    try {
                        String deviceName = device.getName();
                        if (deviceName != null) name = deviceName;
                    } catch (Throwable ignored) {}
                    out.put("deviceName", name);
                    out.put("deviceAddress", device.getAddress());
                    BluetoothProfile hfp = hfpProfile;
                    Bundle events = null;
                    if (hfp != null) {
                        try {
                            // Asks the proxy by reflection for a Bundle about the device; any
                            // other return type, or a failure, leaves events null.
                            java.lang.reflect.Method m = hfp.getClass().getMethod(HalStringStore.get(13), BluetoothDevice.class);
                            Object out2 = m.invoke(hfpProfile, device);
                            if (out2 instanceof Bundle) events = (Bundle) out2;
                        } catch (Throwable t) { Logger.warn("TalbevoPhone", "agEvents", t); }
                    }
                    String bk = HalStringStore.get(11);
                    // A key missing from the Bundle, or no Bundle at all, reports -1.
                    out.put("batteryLevel", events != null && events.containsKey(bk) ? events.getInt(bk, -1) : -1);
                    String sk = HalStringStore.get(12);
                    out.put("signalStrength", events != null && events.containsKey(sk) ? events.getInt(sk, -1) : -1);
                }
            } catch (Throwable ignored) {}
        }
        return out;
    }

    /**
     * For each entry a permission counts as ok only if both the runtime grant and its app-op allow
     * it. A failing or unavailable AppOpsManager is treated as allowed, so the runtime check alone
     * then decides.
     */
    public HashMap<String, Object> checkPermissionState() {
        HashMap<String, Object> state = new HashMap<>();
        boolean granted = true;
        StringBuilder dbg = new StringBuilder("phone permission state:");
        for (int i = 0; i < requiredPermissions.length; i++) {
            String permission = requiredPermissions[i];
            boolean perm = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            String appOp = appOpNames[i];
            int appMode = AppOpsManager.MODE_ALLOWED;
            try {
                AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (manager != null) appMode = manager.checkOpNoThrow(appOp, Process.myUid(), context.getPackageName());
            } catch (Throwable t) {
                Logger.warn("TalbevoPhone", "app-op check failed", t);
                appMode = AppOpsManager.MODE_ALLOWED;
            }
            boolean ok = perm && appMode == AppOpsManager.MODE_ALLOWED;
            if (!ok) {
                // CALL_PHONE denial is non-fatal; only read perms gate the state.
                for (String key : readPermissions) if (key.equals(permission)) { granted = false; break; }
            }
            // Reduces the permission name to a lowercase key, so android.permission.READ_CALL_LOG
            // becomes read_call_log.
            String shortKey = permission;
            int dot = shortKey.lastIndexOf('.');
            if (dot >= 0) shortKey = shortKey.substring(dot + 1);
            state.put(shortKey.toLowerCase(), ok);
            dbg.append(' ').append(shortKey.toLowerCase())
               .append("(perm=").append(perm).append(",op=").append(appMode).append(')');
        }
        // allGranted ignores entries outside readPermissions.
        state.put("allGranted", granted);
        Logger.debug("TalbevoPhone", dbg.toString());
        return state;
    }

    /** Connected devices of the HFP proxy, read by reflection. */
    @SuppressWarnings("unchecked")
    public List<BluetoothDevice> connectedHfpDevices()
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // getConnectedDevices is looked up on the proxy's runtime class; a null proxy returns
        // null, which every caller here treats like an empty list.
        BluetoothProfile p = hfpProfile;
        if (p == null) return null;
        java.lang.reflect.Method m = p.getClass().getMethod("getConnectedDevices");
        return (List<android.bluetooth.BluetoothDevice>) m.invoke(p);
    }
}
