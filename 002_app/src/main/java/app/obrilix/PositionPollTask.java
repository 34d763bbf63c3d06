package app.obrilix;

import android.media.session.MediaController;
import android.text.TextUtils;

import app.vision.Logger;

/**
 * Kind 0 re-emits the active controller's state every 400 ms while a
 * sink, tick task and controller are present; any other kind polls the
 * BYD multimedia source every second.
 */
public final class PositionPollTask implements Runnable {
    public final MediaBridge owner;
    public final int kind;

    public PositionPollTask(MediaBridge owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MediaBridge o = owner;
                if (o.eventSink == null || o.positionTicks == null) return;
                MediaController mc = o.activeController;
                if (mc != null) {
                    try {
                        o.emit(o.buildControllerMap(mc, o.getActiveSessions().size(), false));
                    } catch (RuntimeException ex) {
                        Logger.warn("TalbevoMedia", "positionTickRunnable", ex);
                    }
                    o.handler.postDelayed(this, 400L);
                }
                return;
            default:
                MediaBridge b = owner;
                if (b.eventSink == null || b.bydPollTask == null) return;
                if (b.bydMultimediaDevice != null) {
                    try {
                        b.emit(b.buildBydMediaMap(TextUtils.isEmpty(b.cachedArtBase64)));
                    } catch (Throwable t) {
                        Logger.warn("TalbevoMedia", "BYD multimedia poll", t);
                    }
                    b.handler.postDelayed(this, 1_000L);
                }
                return;
        }
    }
}
