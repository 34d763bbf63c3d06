package app.obrilix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.CallLog;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** talbevo_phone and talbevo_phone_events, bound as MainActivity.configureFlutterEngine binds them (PhoneBridge.initialize). */
@RunWith(RobolectricTestRunner.class)
public class PhoneBridgeTest {
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:33:44:55");
    final List<Object> events = new ArrayList<>();
    FlutterActivity activity;
    BinaryMessenger messenger;

    /** The paired phone's hands-free profile: one connected device. */
    public static class HfpProxy implements BluetoothProfile {
        final List<BluetoothDevice> devices = new ArrayList<>();

        @Override public List<BluetoothDevice> getConnectedDevices() { return devices; }
        @Override public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) { return devices; }
        @Override public int getConnectionState(BluetoothDevice device) { return STATE_CONNECTED; }
        public BluetoothAdapter getAdapter() { return null; }
        public void onServiceConnected(android.os.IBinder service) {}
        public void onServiceDisconnected() {}
    }

    /** The platform's call log, in SQLite. */
    public static class CallLogProvider extends ContentProvider {
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER, date INTEGER, duration INTEGER)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("calls", projection, selection, args, null, null, order);
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, db.insert("calls", null, values)); }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void bind() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(phone).setName("Pixel");
        HfpProxy hfp = new HfpProxy();
        hfp.devices.add(phone);
        shadowOf(adapter).setProfileProxy(16, hfp);
        shadowOf(adapter).setProfileProxy(17, new HfpProxy());
        activity = Robolectric.buildActivity(FlutterActivity.class).setup().get();
        PhoneBridge.initialize(activity.delegate.flutterEngine, activity.getApplicationContext(), activity);
        messenger = activity.delegate.flutterEngine.getDartExecutor().getBinaryMessenger();
        messenger.host = new BinaryMessenger.Host() {
            @Override public void onInvoke(String channel, String method, Object arguments, MethodChannel.Result reply) {}
            @Override public void onEvent(String channel, String kind, Object value) { events.add(value); }
        };
    }

    Reply call(String method, Object args) {
        Reply reply = new Reply();
        messenger.call("talbevo_phone", method, args, reply);
        return reply;
    }

    @Test
    public void statusDialAndPhonebookGoThroughTheHandsFreePhone() {
        Map<?, ?> status = (Map<?, ?>) call("buildStatus", null).value;
        assertEquals(Map.of("btEnabled", true, "hfpConnected", true, "deviceName", "Pixel",
                "deviceAddress", "00:11:22:33:44:55", "batteryLevel", -1, "signalStrength", -1), status);
        assertEquals("error invalid", call("dial", Map.of("number", " ")).value);
        // The hands-free dial and phonebook methods are named in the hidden store.
        assertEquals("error dial_failed", call("dial", Map.of("number", "+15550102000")).value);
        assertEquals(false, call("refreshPhonebook", null).value);
    }

    @Test
    public void contactsAndCallLogComeFromTheProviders() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        for (int i = 1; i <= 3; i++) {
            ContentValues row = new ContentValues();
            row.put(CallLog.Calls.NUMBER, "555010" + i);
            row.put(CallLog.Calls.CACHED_NAME, "Caller " + i);
            row.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
            row.put(CallLog.Calls.DATE, 1000L * i);
            row.put(CallLog.Calls.DURATION, 60 * i);
            app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
        }
        assertEquals(List.of(
                Map.of("id", 3L, "number", "5550103", "name", "Caller 3", "type", 1, "dateMs", 3000L, "durationSec", 180L),
                Map.of("id", 2L, "number", "5550102", "name", "Caller 2", "type", 1, "dateMs", 2000L, "durationSec", 120L)),
                call("getCallLog", Map.of("limit", "2")).value);
        // The phonebook's URI and columns are in the hidden store: the query fails and answers an error.
        assertEquals("error query_failed", call("getContacts", null).value);

        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        assertEquals("error permission", call("getCallLog", null).value);
    }

    @Test
    public void permissionStateAndRequest() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        assertEquals(Map.of("read_contacts", true, "read_call_log", true, "call_phone", false, "allGranted", true),
                call("checkPermissionState", null).value);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode("android:read_call_log", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertEquals(false, ((Map<?, ?>) call("checkPermissionState", null).value).get("allGranted"));

        Reply first = call("requestPermissions", null);
        Reply second = call("requestPermissions", null);
        assertEquals("error superseded", first.value);
        assertNull(second.value);
        assertEquals(5207, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        assertEquals(Map.of("granted", true), call("requestPermissions", null).value);
    }

    @Test
    public void bluetoothSettingsFailOnTheHiddenPackageName() {
        // The vendor packages are named in the hidden store; the lookup throws before any screen starts.
        assertEquals("error error", call("openBluetoothSettings", null).value);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void eventsReportTheAdapterStateAndItsChange() {
        call("buildStatus", null); // the profile proxies connect
        messenger.listen("talbevo_phone_events", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Map.of("type", "connection", "reason", "state", "btEnabled", true, "hfpConnected", true,
                "deviceName", "Pixel", "deviceAddress", "00:11:22:33:44:55", "batteryLevel", -1, "signalStrength", -1)), events);

        // The adapter goes off: the profile proxies are closed and the state is reported.
        PhoneBridge bridge = PhoneBridge.instance;
        shadowOf(adapter).setEnabled(false);
        new ProfileEventReceiver(bridge, "state", "ag", "contacts", "contactsAlt").onReceive(app,
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(bridge.hfpProfile);
        assertEquals(Map.of("type", "connection", "reason", "state", "btEnabled", false, "hfpConnected", false,
                "deviceName", "", "deviceAddress", "", "batteryLevel", -1, "signalStrength", -1), events.get(events.size() - 1));

        events.clear();
        messenger.cancel("talbevo_phone_events");
        PhoneBridge.emitConnectionEvent(bridge, "state");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), events);
    }

    static class Reply implements MethodChannel.Result {
        Object value;

        @Override public void success(Object result) { value = result; }
        @Override public void error(String code, String message, Object details) { value = "error " + code; }
        @Override public void notImplemented() { value = "notImplemented"; }
    }
}
