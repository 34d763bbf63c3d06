/*
 * Watches for display changes and acts only on the default display; the kind set at construction
 * chooses what happens. Kind 0 makes OverlayController refresh its orientation state from the
 * context. Other kinds cast the context to the overlay service, refresh the blind-spot geometry
 * and post a geometry task for the bar. Added and removed displays are ignored.
 */
package app.obrilix;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import app.vision.OverlayGeometryTask;
import com.aldalin.talbevo.services.TalbevoBottomBarOverlayService;

/**
 * Reacts to changes of the default display. Kind 0 updates the state kept in
 * {@link OverlayController}; any other kind treats the context as the bottom-bar
 * overlay service and updates its overlay windows.
 */
public final class DisplayChangeListener implements DisplayManager.DisplayListener {

    public final int kind;
    public final Context context;

    public DisplayChangeListener(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void onDisplayChanged(final int displayId) {
        // Changes to secondary displays are ignored for every kind.
        switch (kind) {
            case 0:
                if (displayId == Display.DEFAULT_DISPLAY) {
                    OverlayController.updateIsPortrait(context);
                }
                return;
            default:
                if (displayId != Display.DEFAULT_DISPLAY) {
                    return;
                }
                // Any kind other than 0 must be built with the overlay service as its context, or
                // this cast throws ClassCastException.
                final TalbevoBottomBarOverlayService bar = (TalbevoBottomBarOverlayService) context;
                // Each update runs only when its views and layout params exist, so a change that
                // comes before setup or after teardown does nothing.
                if (bar.blindSpotView != null && bar.blindSpotParams != null) {
                    bar.updateBlindSpotGeometry();
                }
                if (bar.windowManager != null
                        && bar.barContainer != null && bar.barLayoutParams != null) {
                    // The geometry work is posted to the main looper, where window updates for the
                    // overlay run.
                    new Handler(Looper.getMainLooper())
                        .post(new OverlayGeometryTask(bar, 0));
                }
                return;
        }
    }

    @Override
    public final void onDisplayAdded(int displayId) {
    }

    @Override
    public final void onDisplayRemoved(int displayId) {
    }
}
