package app.obrilix;

import android.media.session.MediaController;
import android.media.session.MediaSessionManager;

import app.bridge.DelayedEmit;

import java.util.List;

/**
 * {@code OnActiveSessionsChangedListener} that hands each change of
 * the active session list to the bridge's handler.
 */
public final class MediaSessionsListener implements MediaSessionManager.OnActiveSessionsChangedListener {
    public final MediaBridge owner;

    public MediaSessionsListener(MediaBridge owner) {
        this.owner = owner;
    }

    @Override
    public final void onActiveSessionsChanged(List<MediaController> controllers) {
        owner.handler.post(new DelayedEmit(this, 16, controllers));
    }
}
