// Stand-in for the BYD platform's android.hardware.bydauto (a device): the multimedia device, its play state held in memory; it plays no track of its own.
package android.hardware.bydauto.multimedia;

import android.content.Context;

public class BYDAutoMultimediaDevice {
    public static final int MODE_MUSIC = 1;
    public static final int MULTIMEDIA_STATE_PLAY = 0;
    public static final int ACTION_PLAY = 1;
    public static final int ACTION_PAUSE = 2;
    public static final int ACTION_PLAY_PRE = 3;
    public static final int ACTION_PLAY_NEXT = 4;

    private static BYDAutoMultimediaDevice instance;
    /** Anything but MULTIMEDIA_STATE_PLAY is not playing; starts paused. */
    private int playState = 1;

    public static class MediaControlParam {
    }

    public static synchronized BYDAutoMultimediaDevice getInstance(Context context) {
        if (instance == null) instance = new BYDAutoMultimediaDevice();
        return instance;
    }

    /** The device's own source has no track: null, as the head unit reports while another app plays. */
    public Object getPlayMediaInfo() { return null; }

    public int getPlayMode() { return MODE_MUSIC; }

    public int getPlayState() { return playState; }

    public void controlMedia(int mode, int action, MediaControlParam param) {
        if (action == ACTION_PLAY) playState = MULTIMEDIA_STATE_PLAY;
        else if (action == ACTION_PAUSE) playState = 1;
    }
}
