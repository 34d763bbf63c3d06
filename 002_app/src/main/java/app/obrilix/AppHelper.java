/*
 * Builds the {ok, error} maps that callers return, and finds out how to start or locate another
 * installed app. launchIntentFor tries the package manager's launch intent first, then falls back
 * through up to three activity queries, and returns an intent already flagged to start a new task,
 * or null. findTaskInfo walks the running tasks and pulls stack and display ids out of each
 * matching task's text form using the two shared, precompiled patterns.
 */
package app.obrilix;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Result-map builders and app-launching helpers: launch-intent resolution + running-task lookup. */
public abstract class AppHelper {
    /**
     * Captures the digits after "stackId=", e.g. "stackId=12" gives 12; findTaskInfo skips any
     * task whose text has no such match.
     */
    public static final Pattern stackIdPattern = Pattern.compile("stackId=(\\d+)");
    /**
     * The word boundary keeps a match from starting inside a longer identifier; "mDisplayId=0" and
     * "displayId=0" both yield 0.
     */
    public static final Pattern displayIdPattern = Pattern.compile("\\b(?:mDisplayId|displayId)=(\\d+)");

    /**
     * Failure map: ok is Boolean.FALSE and error carries the given message, which may be null
     * because HashMap accepts null values.
     */
    public static HashMap errorResult(String error) {
        HashMap hashMap = new HashMap();
        hashMap.put("ok", Boolean.FALSE);
        hashMap.put("error", error);
        return hashMap;
    }

    /**
     * Success map with an empty error string rather than a missing key, so readers of "error" see
     * the same key set as errorResult gives.
     */
    public static HashMap okResult() {
        HashMap hashMap = new HashMap();
        hashMap.put("ok", Boolean.TRUE);
        hashMap.put("error", "");
        return hashMap;
    }

    public static Intent launchIntentFor(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(packageName);
        // Starting an activity from a Context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, so both return paths add it.
        if (launchIntentForPackage != null) {
            launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return launchIntentForPackage;
        }
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setPackage(packageName);
        List queryIntentActivities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Fallback for packages without a regular launcher entry: the same MAIN query is retried
        // with LEANBACK_LAUNCHER in place of LAUNCHER.
        if (queryIntentActivities == null || queryIntentActivities.isEmpty()) {
            intent.removeCategory("android.intent.category.LAUNCHER");
            intent.addCategory("android.intent.category.LEANBACK_LAUNCHER");
            queryIntentActivities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        }
        // Last resort drops every category and passes flags 0, so any MAIN activity of the package
        // counts, not only those that match DEFAULT.
        if (queryIntentActivities == null || queryIntentActivities.isEmpty()) {
            Intent intent2 = new Intent("android.intent.action.MAIN");
            intent2.setPackage(packageName);
            queryIntentActivities = packageManager.queryIntentActivities(intent2, 0);
        }
        // Null means no activity of the package answered any of the three queries.
        if (queryIntentActivities == null || queryIntentActivities.isEmpty()) {
            return null;
        }
        // Only the first match is used, in the order the package manager returned; an explicit
        // component means no further resolution is needed at start time.
        ActivityInfo activityInfo = ((ResolveInfo) queryIntentActivities.get(0)).activityInfo;
        Intent intent3 = new Intent();
        intent3.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
        intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent3;
    }

    /** Stack and display ids are parsed out of RunningTaskInfo.toString(). */
    public static HashMap findTaskInfo(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return null;
        }
        // At most 100 tasks are requested; on newer Android versions this list may hold only the
        // caller's own tasks.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(100);
        if (tasks == null) {
            return null;
        }
        for (ActivityManager.RunningTaskInfo task : tasks) {
            boolean matches = false;
            // A task whose baseActivity is null never matches; packageName must be non-null or
            // equals throws.
            if (task.baseActivity != null) {
                matches = packageName.equals(task.baseActivity.getPackageName());
            }
            if (!matches) {
                continue;
            }
            String taskStr = task.toString();
            Matcher stackMatcher = stackIdPattern.matcher(taskStr);
            if (!stackMatcher.find()) {
                continue;
            }
            // The first matching task that has a stackId wins; displayId is added only when its
            // pattern also matches, so callers must allow that key to be absent.
            HashMap taskMap = new HashMap();
            taskMap.put("stackId", Integer.parseInt(stackMatcher.group(1)));
            Matcher displayMatcher = displayIdPattern.matcher(taskStr);
            if (displayMatcher.find()) {
                taskMap.put("displayId", Integer.parseInt(displayMatcher.group(1)));
            }
            return taskMap;
        }
        // Null covers two cases: no task of the package, or no task of the package with a parsable
        // stackId.
        return null;
    }
}
