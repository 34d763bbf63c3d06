package app.obrilix;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.SystemClock;
import android.view.Display;
import android.view.Surface;

import io.flutter.plugin.common.EventChannel;
import app.common.Strings;
import app.handler.SlotStreamHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.embedding.engine.FlutterEngine;
import app.vision.GlSetupTask;
import app.vision.Logger;
import app.vision.SurfaceBlitter;
import io.flutter.view.TextureRegistry;

import java.util.HashMap;

/**
 * Virtual displays that render into Flutter texture entries, one per slot.
 *
 * <p>Dart receives the {@code textureId} and the {@code displayId}. Each slot
 * gets its own event channel ({@code talbevo_virtual_display_events} for the
 * default slot, {@code talbevo_virtual_display_events_<slotId>} otherwise) that
 * reports {@code {"displayId": N}} when the display is created.</p>
 */
public abstract class VirtualDisplayBridge {

  // ── TextureRegistry capture ──────────────────────────────────────
  //
  // Registry used to allocate the texture entries the displays render into.
  public static TextureRegistry textureRegistry;

  // Engine binding. One binding serves every slot's event channel; each
  // slot gets its own channel name.
  public static FlutterEngine flutterEngine;

  // ── Multi-instance state ─────────────────────────────────────────
  // Keyed by slotId and guarded by lock.
  public static final Object lock = new Object();
  /**
   * Plain HashMap. slotFor and releaseSlot take no lock themselves, so callers hold lock around
   * them, as every caller in this class does.
   */
  public static final HashMap<String, EmbedState> slots = new HashMap<>();

  // Per-slot event channels, keyed by channel name.
  public static final HashMap<String, EventChannel> eventChannels = new HashMap<>();

  /**
   * Retrieve-or-lazily-create the EmbedState for a given slot id.
   */
  public static EmbedState slotFor(String slotId) {
    EmbedState ls = slots.get(slotId);
    if (ls == null) {
      ls = new EmbedState();
      // -1 means no changed frame has been seen yet. getLastFrameWatchElapsed records a time only
      // while lastFrameTime is negative.
      ls.lastFrameTime = -1L;
      slots.put(slotId, ls);
    }
    return ls;
  }

  /**
   * Release all resources for a single slot (VirtualDisplay, blitter, surface,
   * texture entry) and clear its stored displayId. Does nothing if the slot
   * does not exist.
   *
   * <p>Afterwards {@code getDisplayInfo} on the slot returns a "no_vd" error.
   */
  public static void releaseSlot(String slotId) {
    // The slot entry itself stays in the map. Only its resources and displayId are cleared, so
    // slotFor later reuses the same entry.
    EmbedState ls = slots.get(slotId);
    if (null == ls) {
      return;
    }
    // Reset frame watch state.
    ls.frameWatchActive = false;
    ls.startTime = 0L;
    ls.lastFrameTime = -1L;
    // The display is dropped before the blitter, surface and texture entry it renders into, so it
    // stops producing frames before its target goes away.
    if (null != ls.virtualDisplay) {
      if (!ls.ready) {
        try {
          ls.virtualDisplay.release();
        } catch (Exception ignore) {
        }
      }
      ls.virtualDisplay = null;
    }
    ls.ready = false;
    if (null != ls.surfaceController) {
      // Each release has its own catch, so one failure does not stop the rest of the teardown.
      try {
        ls.surfaceController.release();
      } catch (Exception ignore) {
      }
      ls.surfaceController = null;
    }
    if (null != ls.surface) {
      try {
        ls.surface.release();
      } catch (Exception ignore) {
      }
      ls.surface = null;
    }
    if (null != ls.renderer) {
      try {
        ls.renderer.release();
      } catch (Exception ignore) {
      }
      ls.renderer = null;
    }
    // clearDisplayId takes lock again. Java monitors are reentrant, so this does not block when
    // the caller already holds it.
    clearDisplayId(slotId);
  }

  /**
   * Ensure an event channel exists for the given slot. No-op if there is no
   * engine yet or the channel already exists.
   */
  public static void ensureEventChannel(String slotId) {
    // Read once, so the null check and the use below see the same engine.
    final FlutterEngine engine = flutterEngine;
    if (null == engine) {
      return;
    }
    // For example, slot "left" maps to talbevo_virtual_display_events_left, and "default" maps to
    // the bare name.
    final String channelName =
        "default".equals(slotId)
            ? "talbevo_virtual_display_events"
            : Strings.concat("talbevo_virtual_display_events_", slotId);
    // A channel is made once per name. Later creates on the same slot keep the existing channel
    // and its stream handler.
    if (eventChannels.containsKey(channelName)) {
      return;
    }
    final EventChannel ec =
        new EventChannel(engine.getDartExecutor().getBinaryMessenger(),
            channelName
        );
    ec.setStreamHandler(new SlotStreamHandler(slotId, 6));
    eventChannels.put(channelName, ec);
  }

  /**
   * Create a VirtualDisplay rendering into a texture-backed
   * {@link Surface} for the given slot.
   *
   * <p>Previous display on this slot (if any) is destroyed under lock.</p>
   *
   * <p>Replies {@code {textureId, displayId}} on success.</p>
   */
  public static void createDisplay(Context context, MethodCall call, MethodChannel.Result result) {
    final Integer widthArg = (Integer) call.argument("width");
    final Integer heightArg = (Integer) call.argument("height");
    // A missing width or height becomes 0 and is rejected by the check below.
    final int width = null != widthArg ? widthArg : 0;
    final int height = null != heightArg ? heightArg : 0;
    if (width <= 0 || height <= 0) {
      result.error("bad_args", "width and height must be positive", null);
      return;
    }
    final Integer dpiArg = (Integer) call.argument("dpi");
    // A missing, zero or negative dpi falls back to the device's density.
    final int density = null != dpiArg && dpiArg > 0 ? dpiArg : context.getResources().getDisplayMetrics().densityDpi;

    final String slotId = readSlotId(call);
    final Integer fpsArg = (Integer) call.argument("throttleFps");
    // A missing, zero or negative throttleFps means no throttling, and the Surface is made
    // directly on the SurfaceTexture.
    final int throttleFps = null != fpsArg ? fpsArg : 0;

    // The call fails at once if no registry has been captured yet.
    final TextureRegistry outer = textureRegistry;
    if (null == outer) {
      result.error("no_registry", "Flutter TextureRegistry not ready", null);
      return;
    }

    // Create the EventChannel for this slot before locking.
    ensureEventChannel(slotId);

    synchronized (lock) {
      // releaseSlot takes a slotId and cleans up only that slot's state,
      // avoiding cross-slot teardown.
      releaseSlot(slotId);
      try {
        // Allocate a texture entry from the registry.
        final TextureRegistry.SurfaceTextureEntry entry = outer.createSurfaceTexture();

        // Size the texture buffer before any Surface is created on it.
        final SurfaceTexture st = entry.surfaceTexture();
        st.setDefaultBufferSize(width, height);

        // Frame throttle: the Surface handed to the VirtualDisplay comes from
        // a SurfaceBlitter that is given the frame interval in ms.
        final app.vision.SurfaceBlitter blitter;
        final Surface surface;
        if (throttleFps > 0) {
          // This is integer division: 30 fps gives 33 ms, 60 fps gives 16 ms, and anything above
          // 1000 fps gives 0.
          final long threadIntervalMs = 1000 / throttleFps;
          blitter =
              new SurfaceBlitter(st, width, height, threadIntervalMs);
          // Null when the blitter could not provide its Surface in time.
          surface = blitter.awaitSurface();
          if (null == surface) {
            // Init timed out — tear down and fail this call.
            entry.release();
            blitter.release();
            result.error("throttle", "frame throttle init timed out", null);
            return;
          }
        } else {
          blitter = null;
          surface = new Surface(st);
        }

        final DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (null == dm) {
          surface.release();
          entry.release();
          if (null != blitter) {
            blitter.release();
          }
          result.error("display", "DISPLAY_SERVICE null", null);
          return;
        }

        final int flags = 264;
        final VirtualDisplay ld;
        try {
          ld = dm.createVirtualDisplay("talbevo-vd-" + slotId + "-" + System.currentTimeMillis(),
                width,
                height,
                density,
                surface,
                flags
            );
        } catch (RuntimeException e) {
          // Nothing is in the slot yet, so the releaseSlot of the catch below cannot free these.
          surface.release();
          entry.release();
          if (null != blitter) {
            blitter.release();
          }
          throw e;
        }
        // A display that has no Display object is treated as a failed creation.
        if (null == ld || null == ld.getDisplay()) {
          // Creation failed; release every resource acquired above.
          surface.release();
          entry.release();
          if (null != blitter) {
            blitter.release();
          }
          result.error("vd", "createVirtualDisplay failed", null);
          return;
        }
        final int displayId = ld.getDisplay().getDisplayId();
        final long textureId = entry.id();
        // Store resources in the slot.
        final EmbedState ls = slotFor(slotId);
        ls.renderer = entry;
        // On the throttled path the blitter owns the Surface. Only the blitter is stored, and
        // releaseSlot releases it through surfaceController.
        ls.surface = null != blitter ? null : surface;
        ls.virtualDisplay = ld;
        ls.surfaceController = blitter;
        // This pushes the displayId to the slot's event sink before the method reply below is
        // sent.
        setDisplayId(displayId, slotId);

        final HashMap<String, Object> out = new HashMap<>();
        out.put("textureId", textureId);
        out.put("displayId", displayId);
        Logger.info("TalbevoVD",
            "[" + slotId + "] texture VD created textureId=" + textureId + " displayId=" + displayId + " size=" + width + "x" + height + " dpi=" + density + " throttleFps=" + throttleFps
        );
        result.success(out);
      } catch (Exception e) {
        Logger.warn("TalbevoVD", "[" + slotId + "] create failed", e);
        // Clears whatever this slot already holds, so a failed create leaves it with no display
        // and no displayId.
        releaseSlot(slotId);
        result.error("create_failed", e.getMessage(), null);
      }
    }
  }

  /**
   * Resize the current virtual display to the given dimensions for a slot.
   *
   * <p>The texture buffer (or the blitter's buffers) is resized first, then
   * {@link VirtualDisplay#resize} is called.</p>
   */
  public static void resizeDisplay(Context context,
      MethodCall call,
      MethodChannel.Result result
  ) {
    final Integer widthArg = (Integer) call.argument("width");
    final Integer heightArg = (Integer) call.argument("height");
    final int width = null != widthArg ? widthArg : 0;
    final int height = null != heightArg ? heightArg : 0;
    if (width <= 0 || height <= 0) {
      result.error("bad_args", "width and height must be positive", null);
      return;
    }
    final Integer dpiArg = (Integer) call.argument("dpi");
    // Same dpi fallback as in createDisplay. The new density is passed to VirtualDisplay.resize.
    final int density = null != dpiArg && dpiArg > 0 ? dpiArg : context.getResources().getDisplayMetrics().densityDpi;
    final String slotId = readSlotId(call);
    synchronized (lock) {
      final EmbedState ls = slots.get(slotId);
      // A display made by createDisplay is required. A slot after releaseSlot, or after a failed
      // create, gets not_ready.
      if (null == ls || null == ls.virtualDisplay || null == ls.renderer) {
        result.error("not_ready", "no active virtual display for slot '" + slotId + "'", null);
        return;
      }
      try {
        if (null != ls.surfaceController) {
          // SurfaceBlitter path: post the buffer resize to its GL thread
          // unless the blitter was released.
          final app.vision.SurfaceBlitter blitter = ls.surfaceController;
          if (!blitter.released) {
            // post only queues the work. The blitter applies the new size on its GL thread, which
            // may happen after virtualDisplay.resize below.
            blitter.glHandler.post(new GlSetupTask(blitter, width, height, 1));
          }
        } else {
          // Fallback: direct SurfaceTexture resize.
          ls.renderer.surfaceTexture().setDefaultBufferSize(width, height);
        }
        // A resize keeps the same displayId, so no event is sent.
        ls.virtualDisplay.resize(width, height, density);
        Logger.debug("TalbevoVD", "[" + slotId + "] resize " + width + "x" + height + " dpi=" + density);
        result.success(null);
      } catch (Exception e) {
        Logger.warn("TalbevoVD", "[" + slotId + "] resize failed", e);
        result.error("resize_failed", e.getMessage(), null);
      }
    }
  }

  /**
   * Report the layer stack, physical size and displayId of the slot's live
   * display, or a "no_vd" error if the slot has none.
   */
  public static void getDisplayInfo(MethodCall call, MethodChannel.Result result) {
    final String slotId = readSlotId(call);
    synchronized (lock) {
      final EmbedState ls = slots.get(slotId);
      if (null == ls || null == ls.virtualDisplay || null == ls.virtualDisplay.getDisplay()) {
        result.error("no_vd", "no live virtual display for slot '" + slotId + "'", null);
        return;
      }
      try {
        final Display disp = ls.virtualDisplay.getDisplay();
        // getLayerStack is hidden API, so it is called via reflection.
        final Integer layerStack = (Integer) Display.class.getMethod("getLayerStack").invoke(disp);
        final int ls2 = layerStack;
        // Width and height come from the display's mode, not from the requested size.
        final Display.Mode mode = disp.getMode();
        final HashMap<String, Object> out = new HashMap<>();
        out.put("layerStack", layerStack);
        out.put("width", mode.getPhysicalWidth());
        out.put("height", mode.getPhysicalHeight());
        out.put("displayId", disp.getDisplayId());
        Logger.info("TalbevoVD",
            "vd1 s=" + slotId + " ls=" + ls2 + " " + mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight()
        );
        result.success(out);
      } catch (Throwable t) {
        Logger.warn("TalbevoVD", "vd2 s=" + slotId, t);
        // String.valueOf turns a null message into the text "null".
        result.error("layerstack_failed", String.valueOf(t.getMessage()), null);
      }
    }
  }

  /**
   * Reset the frame-watch state of a slot.
   */
  public static void stopFrameWatch(MethodCall call, MethodChannel.Result result) {
    final String slotId = readSlotId(call);
    synchronized (lock) {
      final EmbedState ls = slots.get(slotId);
      // Setting frameWatchActive to false turns the watch off. An unknown slot still gets a success reply.
      if (null != ls) {
        ls.frameWatchActive = false;
        ls.startTime = 0L;
        ls.lastFrameTime = -1L;
      }
    }
    result.success(null);
  }

  /**
   * Reply with the elapsed-real-time (ms) at which a frame with a timestamp
   * other than the watch's start value was first seen, or {@code -1} if the
   * watch is off, no texture exists, or no such frame has been seen.
   */
  public static void getLastFrameWatchElapsed(MethodCall call,
      MethodChannel.Result result
  ) {
    final String slotId = readSlotId(call);
    synchronized (lock) {
      final EmbedState ls = slots.get(slotId);
      if (null == ls || !ls.frameWatchActive) {
        result.success(-1L);
        return;
      }
      final TextureRegistry.SurfaceTextureEntry r = ls.renderer;
      if (null == r) {
        result.success(-1L);
        return;
      }
      try {
        final SurfaceTexture st = r.surfaceTexture();
        final long ts = st.getTimestamp();
        // The value is latched once. It is the time this call first saw a changed timestamp, not
        // when the frame arrived, so accuracy depends on how often this is called. Later calls
        // return the same value until the watch is reset.
        if (ls.lastFrameTime < 0 && ts != ls.startTime) {
          ls.lastFrameTime = SystemClock.elapsedRealtime();
        }
        // The reply is still -1 if no changed frame has been seen.
        result.success(ls.lastFrameTime);
      } catch (Exception e) {
        Logger.warn("TalbevoVD", "[" + slotId + "] lastFrameWatchElapsedMs failed", e);
        result.success(-1L);
      }
    }
  }

// ── Helpers ──────────────────────────────────────────────────────

  /**
   * Record the live {@code VirtualDisplay}'s displayId for a slot and
   * send {@code {"displayId": N}} to that slot's event sink, if any.
   */
  public static void setDisplayId(int displayId, String slotId) {
    synchronized (lock) {
      // Creates the slot if needed, so a displayId can be recorded before any resources are
      // stored.
      final EmbedState ls = slotFor(slotId);
      // The displayId is held in ls.displayId. clearDisplayId sets it back to null.
      ls.displayId = displayId;
      final EventChannel.EventSink sink = ls.eventSink;
      // With no listener attached, nothing is sent and no event is queued.
      if (null != sink) {
        final HashMap<String, Object> event = new HashMap<>();
        event.put("displayId", displayId);
        sink.success(event);
      }
    }
  }

  /**
   * Clear the stored displayId of a slot, if the slot exists.
   */
  public static void clearDisplayId(String slotId) {
    synchronized (lock) {
      final EmbedState ls = slots.get(slotId);
      if (null != ls) {
        // No event is sent when the displayId is cleared.
        ls.displayId = null;
      }
    }
  }

  /**
   * Read {@code slotId} from a MethodCall, defaulting to {@code "default"}.
   */
  public static String readSlotId(MethodCall call) {
    final Object raw = call.argument("slotId");
    // A missing, non-string or empty slotId maps to "default", which uses the unsuffixed event
    // channel.
    if (raw instanceof String && !((String) raw).isEmpty()) {
      return (String) raw;
    }
    return "default";
  }

}
