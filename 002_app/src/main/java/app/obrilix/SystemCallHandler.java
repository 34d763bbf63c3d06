package app.obrilix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import app.vision.Logger;

import java.util.HashMap;

/** The method-call handler of the activity's system channels; kind selects the channel. */
public final class SystemCallHandler implements MethodChannel.MethodCallHandler {
    public final Activity activity;
    public final int kind;

    public SystemCallHandler(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (kind) {
            case 2:
                storagePermissions(activity, call, result);
                return;
            case 3:
                bootstrap(activity, call, result);
                return;
            case 0:
                bydVehiclePermissions(activity, call, result);
                return;
            case 1: launcher(activity, call, result); return;
            default:
                result.notImplemented();
        }
    }

    /** talbevo_launcher installSelfUpdate {apkPath, stagingPath}: the app's update is installed through adbd
     * and started again (BridgeWorkTask 2, which answers on the main thread). */
    private static void launcher(Activity activity, MethodCall call, MethodChannel.Result result) {
        if (!"installSelfUpdate".equals(call.method)) { result.notImplemented(); return; }
        new Thread(new app.cluster.BridgeWorkTask(activity.getApplicationContext(), call.argument("apkPath"),
                call.argument("stagingPath"), result, 2), "talbevo-self-update").start();
    }

    /**
     * talbevo_storage_permissions: hasStoragePermission, requestStoragePermission. A request that
     * needs the dialog is answered in the activity's onRequestPermissionsResult (code 5203).
     */
    private static void storagePermissions(Activity activity, MethodCall call, MethodChannel.Result result) {
        boolean granted = activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        switch (call.method) {
            case "hasStoragePermission":
                result.success(granted);
                return;
            case "requestStoragePermission":
                if (granted) {
                    result.success(SystemHelper.storagePermissionResult(true, true));
                } else if (SystemHelper.pendingStorageResult != null) {
                    result.error("busy", "Storage permission request already in progress", null);
                } else {
                    SystemHelper.pendingStorageResult = result;
                    activity.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE"}, 5203);
                }
                return;
            default:
                result.notImplemented();
        }
    }

    /** talbevo_bootstrap getBootstrapInfo: what the Dart side needs at start about the app and how it was launched. */
    private static void bootstrap(Activity activity, MethodCall call, MethodChannel.Result result) {
        if (!"getBootstrapInfo".equals(call.method)) {
            result.notImplemented();
            return;
        }
        HashMap<String, Object> info = new HashMap<>();
        info.put("packageName", activity.getPackageName());
        try {
            PackageInfo pkg = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            info.put("versionName", pkg.versionName);
            info.put("versionCode", pkg.getLongVersionCode());
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("TalbevoBootstrap", "own package not found", e);
        }
        Intent intent = activity.getIntent();
        info.put("launchedAsHome", intent != null && intent.hasCategory(Intent.CATEGORY_HOME));
        result.success(info);
    }

    /**
     * talbevo_byd_vehicle_permissions: checkPermissions and requestPermissions {permissions: [names]} answer a
     * map name -> granted. A request for permissions not all held goes to the system (code 5202) and is answered
     * in MainActivity.onRequestPermissionsResult through SystemHelper.pendingBydResult.
     */
    private static void bydVehiclePermissions(Activity activity, MethodCall call, MethodChannel.Result result) {
        java.util.List<String> names = SystemHelper.toStringList(call.argument("permissions"));
        if (names.isEmpty()) {
            result.error("bad_args", "permissions required", null);
            return;
        }
        java.util.HashMap<String, Boolean> granted = new java.util.HashMap<>();
        for (String name : names) granted.put(name, activity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED);
        if ("checkPermissions".equals(call.method)
                || ("requestPermissions".equals(call.method) && !granted.containsValue(Boolean.FALSE))) {
            result.success(granted);
        } else if ("requestPermissions".equals(call.method)) {
            SystemHelper.pendingBydResult = result;
            activity.requestPermissions(names.toArray(new String[0]), 5202);
        } else {
            result.notImplemented();
        }
    }
}
