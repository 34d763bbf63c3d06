package app.obrilix;

import app.vision.Logger;
import com.aldalin.talbevo.services.TalbevoBottomBarOverlayService;

/** Logs the overlay bar window's state once its first layout has had time to happen (kind 2). */
public final class OverlayDiagnosticsTask implements Runnable {
    public final int kind;

    public OverlayDiagnosticsTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        TalbevoBottomBarOverlayService svc = TalbevoBottomBarOverlayService.instance;
        if (svc == null || svc.barContainer == null) {
            Logger.info("TalbevoOverlaySvc", "diagnostics: no overlay bar");
            return;
        }
        Logger.info("TalbevoOverlaySvc", "diagnostics: bar " + svc.barContainer.getWidth() + "x"
                + svc.barContainer.getHeight() + " attached=" + svc.barContainer.isAttachedToWindow()
                + " hidden=" + svc.barHidden + " strip=" + svc.barStripPx + "px touchListener="
                + (svc.touchableRegionListener != null));
    }
}
