package app.obrilix;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

/**
 * Per-controller {@code MediaController.Callback}. Kind 0 re-emits the
 * current state through {@link MediaBridge#emitCurrent} on
 * metadata and playback-state changes and rebinds when the session is
 * destroyed; any other kind only rebinds, once playback starts or the
 * session is destroyed.
 */
public final class MediaControllerCallback extends MediaController.Callback {
    public final int kind;
    public final MediaBridge owner;

    public MediaControllerCallback(MediaBridge owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onPlaybackStateChanged(PlaybackState state) {
        switch (kind) {
            case 0:
                owner.handler.post(new MediaCallbackTask(this, 0));
                return;
            default:
                if (state != null && state.getState() == PlaybackState.STATE_PLAYING) {
                    owner.handler.post(new SessionClearTask(this, 0));
                }
                return;
        }
    }

    @Override
    public void onMetadataChanged(MediaMetadata metadata) {
        switch (kind) {
            case 0:
                // Bump the epoch up-front so any in-flight thumbnail loads from
                // the prior track get dropped at apply time.
                owner.requestEpoch += 1;
                owner.handler.post(new MediaCallbackTask(this, 1));
                return;
            default:
                super.onMetadataChanged(metadata);
                return;
        }
    }

    @Override
    public final void onSessionDestroyed() {
        switch (kind) {
            case 0:
                owner.handler.post(new MediaCallbackTask(this, 2));
                return;
            default:
                owner.handler.post(new SessionClearTask(this, 1));
                return;
        }
    }
}
