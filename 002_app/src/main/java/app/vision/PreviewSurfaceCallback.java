package app.vision;

import android.view.SurfaceHolder;

import app.obrilix.BlindSpotController;

/** The overlay's blind-spot window surface: handed to the controller's camera while it exists. */
public final class PreviewSurfaceCallback implements SurfaceHolder.Callback {
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        setSurface(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        setSurface(null);
    }

    public static void setSurface(android.view.Surface surface) {
        BlindSpotController controller = BlindSpotController.instance;
        if (controller == null) return;
        controller.surface = surface;
        if (controller.camera != null) controller.camera.setOutputSurfaceAsync(surface);
    }
}
