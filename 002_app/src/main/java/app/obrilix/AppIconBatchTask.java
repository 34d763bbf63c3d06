package app.obrilix;

import android.content.Context;
import android.content.pm.PackageManager;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;

/**
 * Icon batch of talbevo_app_icons (kind 2, renderAppIcons), run on AppIconRenderer.executor:
 * renders each package's circular PNG icon and replies on the main thread with a map from
 * package name to PNG bytes. Packages whose icon can't be loaded are left out.
 */
public final class AppIconBatchTask implements Runnable {
    public final int kind;
    public final Context context;
    public final List<String> packageNames;
    public final Integer sizePx;
    public final MethodChannel.Result result;

    public AppIconBatchTask(Context context, List<String> packageNames, Integer sizePx, MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.context = context;
        this.packageNames = packageNames;
        this.sizePx = sizePx;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                final PackageManager pm = context.getPackageManager();
                final HashMap<String, Object> icons = new HashMap<>();
                for (String packageName : packageNames) {
                    final byte[] png = AppIconRenderer.renderCircularIcon(pm, packageName, sizePx);
                    if (png != null) icons.put(packageName, png);
                }
                AppIconRenderer.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        result.success(icons);
                    }
                });
                return;
            }
            default:
                return;
        }
    }
}
