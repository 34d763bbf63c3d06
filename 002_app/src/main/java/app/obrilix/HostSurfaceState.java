package app.obrilix;

import android.view.SurfaceHolder;

import app.vision.GlFrameTask;
import app.vision.SurfaceUpdateTask;

/**
 * The window side of an embed target: follows its SurfaceView's surface into the renderer, and
 * receives the renderer's input surface once GL is up (SurfaceUpdateTask op 1).
 */
public final class HostSurfaceState implements SurfaceHolder.Callback {
    public final EmbedTarget owner;
    public final EmbedTarget target;
    public int width, height;

    public HostSurfaceState(EmbedTarget target, int width, int height) {
        this.owner = target;
        this.target = target;
        this.width = width;
        this.height = height;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (target.renderer != null) new SurfaceUpdateTask(target.renderer, holder.getSurface(), 0).run();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (target.renderer != null) target.renderer.glHandler.post(new GlFrameTask(target.renderer, 0));
    }
}
