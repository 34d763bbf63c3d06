package app.obrilix;

import android.hardware.display.VirtualDisplay;
import android.view.Surface;

import io.flutter.plugin.common.EventChannel;
import app.vision.SurfaceBlitter;
import io.flutter.view.TextureRegistry;

/** One virtual-display slot of VirtualDisplayBridge; read and written under VirtualDisplayBridge.lock. */
public final class EmbedState {
    public VirtualDisplay virtualDisplay;
    /** The frame throttle, when the display renders through one. */
    public SurfaceBlitter surfaceController;
    /** The Surface made directly on the texture, when there is no throttle. */
    public Surface surface;
    /** The Flutter texture entry the display renders into. */
    public TextureRegistry.SurfaceTextureEntry renderer;
    /** The live display's id, null when there is none. */
    public Integer displayId;
    /** The slot's event sink while Dart listens. */
    public EventChannel.EventSink eventSink;
    /** Frame watch: on while true, from the texture timestamp startTime; lastFrameTime -1 until a new frame. */
    public boolean frameWatchActive;
    public long startTime;
    public long lastFrameTime;
    public boolean ready;
}
