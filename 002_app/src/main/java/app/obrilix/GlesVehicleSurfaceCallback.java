/*
 * Binds a renderer to the SurfaceView's surface for the owning bridge. A renderer can only be
 * built in surfaceChanged, because it is the only callback that has a width and height. The first
 * positive size creates and initializes the renderer and tells Dart the view is ready. Later
 * changes hand a new surface to the renderer's GL thread, then resize it. The callbacks share
 * owner.surface and owner.renderer, and comparing against owner.surface decides whether a surface
 * is new.
 */
package app.obrilix;

import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import app.ui.anim.TaskRunner;
import app.vision.Logger;
import app.vision.RenderStateTask;
import app.vision.VehicleRenderer;

import java.util.Collections;

/** SurfaceView lifecycle callback of the GLES vehicle bridge (kind 0). */
    public final class GlesVehicleSurfaceCallback
    implements SurfaceHolder.Callback {
        /** 0: the GLES vehicle bridge (the only kind the program creates). */
        public final int kind;
        public final GlesVehicleBridge owner;

        public GlesVehicleSurfaceCallback(int kind, GlesVehicleBridge owner) {
            this.kind = kind;
            this.owner = owner;
        }

        @Override
        public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            // A zero or negative size returns before anything happens, so the renderer is never
            // built or resized at 0x0.
            if (width <= 0 || height <= 0) {
                return;
            }
            Logger.info("TalbevoGlesVehicle", "gles surf changed " + width + "x" + height);
            Surface surface = surfaceHolder.getSurface();
            GlesVehicleBridge glesVehicleBridge = this.owner;
            VehicleRenderer renderer = glesVehicleBridge.renderer;
            if (renderer == null) {
                // The surface is recorded before construction, so it stays recorded even if init
                // fails below.
                glesVehicleBridge.surface = surface;
                VehicleEventSender eventSender = new VehicleEventSender(glesVehicleBridge, 1);
                try {
                    VehicleRenderer created = new VehicleRenderer(glesVehicleBridge.activity.getApplicationContext(), surface, eventSender);
                    // The renderer is assigned before init, so a load event sent through
                    // eventSender can read the target and radius from bridge.renderer.
                    glesVehicleBridge.renderer = created;
                    created.initOnGlThread(width, height, glesVehicleBridge.initOptions);
                    Logger.info("TalbevoGlesVehicle", "SurfaceView renderer initialized " + width + "x" + height);
                    glesVehicleBridge.sendEvent("onSurfaceViewReady", Collections.emptyMap());
                }
                catch (Exception exception) {
                    Logger.warn("TalbevoGlesVehicle", "SurfaceView renderer init failed", exception);
                    // Clearing the renderer makes the next surfaceChanged try creation again, and
                    // onSurfaceViewReady is not sent.
                    glesVehicleBridge.renderer = null;
                }
                // The size is reported whether or not init succeeded.
                glesVehicleBridge.notifySurfaceSize(width, height);
                return;
            } else {
                // If the surface object is the same one, for example a plain size change, nothing
                // is rebound and only the resize below runs.
                if (surface != null && surface != glesVehicleBridge.surface) {
                    glesVehicleBridge.surface = surface;
                    // A released renderer, or one with no GL handler, gets no rebind task but
                    // still gets the redraw request.
                    if (!renderer.released) {
                        Handler handler = renderer.glHandler;
                        if (handler != null) {
                            handler.post(new TaskRunner(7, renderer, surface, false));
                        }
                    }
                    glesVehicleBridge.renderer.requestRedraw();
                }
                glesVehicleBridge.renderer.resize(width, height);
                glesVehicleBridge.notifySurfaceSize(width, height);
                return;
            }
        }

        @Override
        public final void surfaceCreated(SurfaceHolder surfaceHolder) {
            Logger.info("TalbevoGlesVehicle", "gles surf created");
            Surface surface = surfaceHolder.getSurface();
            GlesVehicleBridge glesVehicleBridge = this.owner;
            VehicleRenderer renderer = glesVehicleBridge.renderer;
            // The surface does not need rebinding unless a renderer exists and the surface is new.
            if (renderer != null && surface != null && surface != glesVehicleBridge.surface) {
                glesVehicleBridge.surface = surface;
                if (!renderer.released) {
                    Handler handler = renderer.glHandler;
                    if (handler != null) {
                        handler.post(new TaskRunner(7, renderer, surface, false));
                    }
                }
                glesVehicleBridge.renderer.requestRedraw();
            }
        }

        @Override
        public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            Logger.info("TalbevoGlesVehicle", "SurfaceView surfaceDestroyed");
            GlesVehicleBridge glesVehicleBridge = this.owner;
            VehicleRenderer renderer = glesVehicleBridge.renderer;
            if (renderer != null && !renderer.released) {
                // paused is set at once on the calling thread, while the GL-side state change is
                // posted to run later.
                renderer.paused = true;
                Handler handler = renderer.glHandler;
                if (handler != null) {
                    handler.post(new RenderStateTask(renderer, 1));
                }
            }
            // Setting this to null means any surface that arrives next compares as new and is
            // rebound.
            glesVehicleBridge.surface = null;
        }
    }
