package app.vision;

import android.graphics.Point;

import app.obrilix.AcEventForwarder;
import app.obrilix.BlindSpotController;
import app.obrilix.HalDaemonManager;
import app.obrilix.OverlayController;
import com.aldalin.talbevo.services.TalbevoBottomBarOverlayService;

import java.util.Arrays;
import java.util.List;

/**
 * The overlay service's window and connection jobs: 0 the default display changed (main thread):
 * the full-screen bar window follows the new size; 1 the service went down without a STOP (own
 * thread): the AC listener leaves the HAL client; 2 the blind spot was switched off (main thread):
 * its window goes; 3 the HAL connection (thread TalbevoHalOverlayConn): the client is started and
 * the blind spot's light topics and the bar's AC topics are subscribed.
 */
public final class OverlayGeometryTask implements Runnable {
    public static final List<String> AC_TOPICS = Arrays.asList(
            "ac.onTemperatureChanged", "ac.onAcWindLevelChanged", "ac.onTemperatureUnitChanged");

    public final TalbevoBottomBarOverlayService service;
    public final int kind;

    public OverlayGeometryTask(TalbevoBottomBarOverlayService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        TalbevoBottomBarOverlayService svc = service;
        switch (kind) {
            case 0: {
                if (svc.windowManager == null || svc.barContainer == null || svc.barLayoutParams == null) return;
                Point physical = new Point();
                svc.windowManager.getDefaultDisplay().getRealSize(physical);
                svc.screenWidthPx = physical.x;
                svc.screenHeightPx = physical.y;
                svc.barLayoutParams.height = physical.y;
                try {
                    svc.windowManager.updateViewLayout(svc.barContainer, svc.barLayoutParams);
                } catch (Throwable t) {
                    Logger.warn("TalbevoOverlaySvc", "overlay bar relayout failed", t);
                }
                svc.refreshOverlayBar();
                return;
            }
            case 1: {
                EventListener ac = OverlayController.acListener;
                HalApiClient client = HalDaemonManager.halClient;
                if (ac != null && client != null) client.unsubscribe(AC_TOPICS, ac);
                OverlayController.acListener = null;
                Logger.info("TalbevoOverlaySvc", "overlay service destroyed without STOP");
                return;
            }
            case 2:
                svc.detachBlindSpotWindow();
                return;
            default: {
                HalApiClient client = HalDaemonManager.start();
                if (svc.blindSpotEnabled) {
                    BlindSpotController bs = BlindSpotController.instance;
                    if (bs != null) bs.subscribeLightTopics();
                }
                if (svc.overlayBarEnabled && OverlayController.acListener == null) {
                    OverlayController.acListener = new AcEventForwarder();
                    client.subscribe(AC_TOPICS, OverlayController.acListener);
                }
                Logger.info("TalbevoOverlaySvc", "HAL connection armed for the overlay");
            }
        }
    }
}
