package app.vision;

import android.graphics.Region;

import com.aldalin.talbevo.services.TalbevoBottomBarOverlayService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * The overlay bar window's OnComputeInternalInsetsListener (a hidden interface, reached as a
 * proxy): only the bar strip at the bottom of the full-screen window takes touches, none while the
 * bar is hidden; everything else passes to the apps below.
 */
public final class TouchableInsetsHandler implements InvocationHandler {
    public final TalbevoBottomBarOverlayService service;
    public final Method setTouchableInsets;
    public final int touchableInsetsRegion;
    public final Field touchableRegion;

    public TouchableInsetsHandler(TalbevoBottomBarOverlayService service, Method setTouchableInsets,
                                  int touchableInsetsRegion, Field touchableRegion) {
        this.service = service;
        this.setTouchableInsets = setTouchableInsets;
        this.touchableInsetsRegion = touchableInsetsRegion;
        this.touchableRegion = touchableRegion;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "onComputeInternalInsets": {
                Object info = args[0];
                setTouchableInsets.invoke(info, touchableInsetsRegion);
                Region region = (Region) touchableRegion.get(info);
                TalbevoBottomBarOverlayService svc = service;
                if (svc.barHidden) {
                    region.setEmpty();
                } else {
                    region.set(0, Math.max(0, svc.screenHeightPx - svc.barStripPx), svc.screenWidthPx, svc.screenHeightPx);
                }
                return null;
            }
            case "equals": return proxy == args[0];
            case "hashCode": return System.identityHashCode(proxy);
            case "toString": return "TouchableInsetsHandler";
            default: return null;
        }
    }
}
