package app.obrilix;

import android.hardware.display.VirtualDisplay;
import android.view.SurfaceView;

import app.vision.EmbedGlRenderer;
import embed.EmbedHostView;

/** One embedded display on the main screen: its window view, renderer and virtual display. */
public final class EmbedTarget {
    public final EmbedHostView host;
    public final String id;
    public SurfaceView view;
    public EmbedGlRenderer renderer;
    public VirtualDisplay virtualDisplay;
    public boolean visible = true;

    public EmbedTarget(EmbedHostView host, String id) {
        this.host = host;
        this.id = id;
    }
}
