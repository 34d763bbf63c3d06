/*
 * Feeds now-playing state to a Flutter event channel and answers media method calls. The state
 * comes from Android MediaSession controllers reached through the app's notification listener or,
 * when a vendor multimedia device is found by reflection, from that device. onListen probes for
 * the device, adds an active-sessions listener and calls register. register picks a controller,
 * may hold the previous source during a 4000ms challenge window, attaches callbacks and emits a
 * map, which emit posts on the main-thread handler. onCancel undoes the shared state: the bound
 * controller, art and icon caches, challenge fields and listeners.
 */
package app.obrilix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.aldalin.talbevo.listeners.TalbevoMediaNotificationListener;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.bridge.ActionRunnable;
import app.bridge.DelayedEmit;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import app.vision.GrantingContextWrapper;
import app.vision.Logger;

/**
 * Bridges the active MediaSessions (and a BYD multimedia device, when present)
 * to the media method and event channels. Session access goes through
 * {@link TalbevoMediaNotificationListener}.
 */
public final class MediaBridge implements EventChannel.StreamHandler, MethodChannel.MethodCallHandler {

    /** Log tag for media messages. */
    private static final String LOG_MEDIABRIDGE = "TalbevoMedia";

    /**
     * Application context taken in the constructor; used for system services, shared preferences,
     * the package manager and the content resolver.
     */
    public final Context context;
    /**
     * Kept as passed: it starts the settings activities and is wrapped for the multimedia device's
     * getInstance call.
     */
    public final Activity activity;
    /**
     * Main-looper handler; emits, position ticks, the device poll and the challenge timeout are
     * all posted here and cancelled through it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set by onListen and cleared by onCancel; while it is null, emit drops maps and emitCurrent
     * schedules no position ticks.
     */
    public EventChannel.EventSink eventSink;
    /**
     * Controller currently bound with primaryCallback; written by register and nulled by
     * unregisterPrimaryCallback, so code that needs the previous controller must read it before
     * that call.
     */
    public MediaController activeController;
    public MediaSessionManager sessionManager;
    /**
     * True once sessionsListener has been added to sessionManager; onListen uses the pair to avoid
     * adding it twice to the same manager, and onCancel uses it to decide whether to remove it.
     */
    public boolean sessionListenerAdded;
    /**
     * Position poll for the active controller (kind 0), posted 400ms ahead by emitCurrent only
     * while playing with a known duration; register cancels it before rebinding.
     */
    public PositionPollTask positionTicks;
    /**
     * Device poll (kind 1), first posted 1000ms after onListen finds the multimedia device.
     */
    public PositionPollTask bydPollTask;
    /**
     * Device instance and its class are set together only after a successful probe in onListen; if
     * either is null, the device paths return early or fall back to sessions.
     */
    public Object bydMultimediaDevice;
    public Class<?> bydMultimediaClass;
    /**
     * Last artwork built for the device map; reused in both of that map's branches when it is
     * built without artwork, and in its failure branch.
     */
    public String cachedArtBase64 = "";
    /**
     * Artwork of the last controller map built with artwork; reused by later maps built without
     * it, and reset by register so that art from the previous player is not reused.
     */
    public String lastArtworkBase64 = "";
    /**
     * One-entry icon cache keyed by package; an empty encoding is stored but not served from it.
     */
    public String cachedIconBase64 = "";
    public String cachedIconPackage = "";
    /**
     * Callbacks registered on each non-active session, keyed by controller so they can be
     * unregistered; rebuilt on every register.
     */
    public final HashMap<MediaController, MediaController.Callback> satelliteCallbacks
            = new HashMap<>();
    /**
     * Packages seen in a session by selectBestController or collectCandidates; this class only
     * adds to it, so they stay offered as candidates after their session is gone.
     */
    public final HashSet<String> knownPackages = new HashSet<>();
    /**
     * Source challenge state: the challenger package, the elapsedRealtime at which it may displace
     * the incumbent, and the runnable scheduled past that time; clearChallenge resets all three
     * together.
     */
    public String challengePackage;
    public long challengeDeadlineMs;
    public ActionRunnable challengeTimeout;
    // Bumped on every rebind; thumbnail fetches capture the epoch they were started under.
    public volatile long requestEpoch = 0L;
    /**
     * Single worker thread, so http(s) thumbnail fetches run one at a time in the order they were
     * queued.
     */
    public final ExecutorService executor
            = Executors.newSingleThreadExecutor();
    /**
     * Listener for changes in the active session list, added in onListen and removed in onCancel.
     */
    public final MediaSessionsListener sessionsListener = new MediaSessionsListener(this);
    /**
     * Callback (kind 0) attached only to activeController; satellite sessions get their own kind-1
     * instances.
     */
    public final MediaControllerCallback primaryCallback = new MediaControllerCallback(this, 0);

    public static volatile MediaBridge instance;
    /**
     * Counts device-only map builds with no session overlay; drives the throttled log and is reset
     * by an overlay build or by onCancel.
     */
    public int bydNullMediaInfoLogCount;

    /**
     * context always holds the application context; work that needs an activity, such as starting
     * settings screens, goes through activity instead.
     */
    public MediaBridge(Context context, Activity activity) {
        this.context = context.getApplicationContext();
        this.activity = activity;
    }

    /** Invokes a public no-arg getter; null unless it returns a String. */
    public static String invokeStringGetter(String methodName, Object target) {
        // Any failure ends in null: a missing method, a non-public getter or an exception thrown
        // by the getter; a non-String result does too. Callers then try their next getter name.
        try {
            Object v = target.getClass().getMethod(methodName).invoke(target);
            if (v instanceof String) return (String) v;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Result map of openNotificationAccess: whether a page opened, which route worked (detail,
     * listener_list, general, app_details or none), and whether the user must still find the
     * listener page by hand.
     */
    public static HashMap<String, Object> buildSettingsResult(
            boolean opened, String target, boolean showManualHint) {
        HashMap<String, Object> r = new HashMap<>();
        r.put("opened", opened);
        r.put("target", target);
        r.put("showManualHint", showManualHint);
        return r;
    }

    /**
     * Puts position, duration and buffered position. While
     * {@link PlaybackState#STATE_PLAYING}, the position is extrapolated from
     * {@link PlaybackState#getLastPositionUpdateTime()} and
     * {@link PlaybackState#getPlaybackSpeed()}, and clamped to the duration.
     */
    public static void putPlaybackTiming(MediaController active, HashMap<String, Object> map) {
        // Example: base 30000, last update at elapsedRealtime 100000, now 102500 and speed 1.0
        // give 32500, and a duration of 31000 clamps that to 31000. Both times use the
        // elapsedRealtime clock, so their difference is the time since the session last reported.
        // Any runtime exception sets all three values to zero, overwriting anything already put.
        try {
            PlaybackState ps = getPlaybackStateSafe(active, "putTiming");
            MediaMetadata meta = getMetadataSafe(active, "putTiming");
            long duration = 0L;
            if (meta != null) {
                // A missing or zero duration leaves 0, meaning unknown, and the clamp below is
                // then skipped.
                long d = meta.getLong(MediaMetadata.METADATA_KEY_DURATION);
                if (d > 0L) duration = d;
            }

            long position = 0L;
            if (ps != null) {
                long base = ps.getPosition();
                long updMs = ps.getLastPositionUpdateTime();
                float speed = ps.getPlaybackSpeed();
                // A reported speed of zero or below counts as normal speed, so a playing session
                // that reports speed 0 still advances: a delta of 2000 adds 2000ms, not 0.
                if (speed <= 0f) speed = 1f;
                // Paused, buffering and other states, or a missing update time, use the stored
                // position unchanged.
                if (ps.getState() == PlaybackState.STATE_PLAYING && updMs > 0L) {
                    long now = SystemClock.elapsedRealtime();
                    long delta = now - updMs;
                    position = base + (long) (delta * speed);
                } else {
                    position = base;
                }
                // A negative stored position is floored at 0.
                if (position < 0L) position = 0L;
                if (duration > 0L && position > duration) {
                    position = duration;
                }
            }
            // Buffered position is not extrapolated; a negative report becomes 0.
            long buffered = ps != null ? Math.max(0L, ps.getBufferedPosition()) : 0L;
            map.put("positionMs", position);
            map.put("durationMs", duration);
            map.put("bufferedPositionMs", buffered);
        } catch (RuntimeException e) {
            Logger.warn(LOG_MEDIABRIDGE, "putTiming", e);
            map.put("positionMs", 0L);
            map.put("durationMs", 0L);
            map.put("bufferedPositionMs", 0L);
        }
    }

    /**
     * Title falls back from TITLE to DISPLAY_TITLE to the description title, and artist from
     * ARTIST to ALBUM_ARTIST to the description subtitle. A null metadata or an all-empty chain
     * yields the placeholders, so the map always gets both keys.
     */
    public static void putTrackInfo(MediaMetadata meta, HashMap<String, Object> map) {
        String title = null;
        String artist = null;
        if (meta != null) {
            title = meta.getString(MediaMetadata.METADATA_KEY_TITLE);
            if (TextUtils.isEmpty(title)) {
                title = meta.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE);
            }
            artist = meta.getString(MediaMetadata.METADATA_KEY_ARTIST);
            if (TextUtils.isEmpty(artist)) {
                artist = meta.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST);
            }
            MediaDescription md = meta.getDescription();
            if (md != null) {
                if (TextUtils.isEmpty(title) && md.getTitle() != null) title = md.getTitle().toString();
                if (TextUtils.isEmpty(artist) && md.getSubtitle() != null) artist = md.getSubtitle().toString();
            }
        }
        map.put("track", TextUtils.isEmpty(title) ? "Unknown Track" : title);
        map.put("artist", TextUtils.isEmpty(artist) ? "Unknown Artist" : artist);
    }

    /**
     * These three getters share one pattern. A null controller gives null without logging. A
     * RuntimeException is logged with the caller's tag from where and also gives null, so callers
     * treat a failing controller like one with no data.
     */
    public static MediaMetadata getMetadataSafe(@Nullable MediaController controller, String where) {
        if (controller == null) return null;
        try {
            return controller.getMetadata();
        } catch (RuntimeException e) {
            Logger.warn(LOG_MEDIABRIDGE, where + ": MediaController.getMetadata", e);
            return null;
        }
    }

    @Nullable
    public static String getPackageNameSafe(@Nullable MediaController controller, String where) {
        if (controller == null) return null;
        try {
            return controller.getPackageName();
        } catch (RuntimeException e) {
            Logger.warn(LOG_MEDIABRIDGE, where + ": MediaController.getPackageName", e);
            return null;
        }
    }

    @Nullable
    public static PlaybackState getPlaybackStateSafe(@Nullable MediaController controller, String where) {
        if (controller == null) return null;
        try {
            return controller.getPlaybackState();
        } catch (RuntimeException e) {
            Logger.warn(LOG_MEDIABRIDGE, where + ": MediaController.getPlaybackState", e);
            return null;
        }
    }

    /**
     * No null check here: a null controller raises NullPointerException, a RuntimeException, so it
     * is logged and turned into null like any other failure.
     */
    @Nullable
    public static MediaController.TransportControls getTransportControlsSafe(
            MediaController controller, String where) {
        try {
            return controller.getTransportControls();
        } catch (RuntimeException e) {
            Logger.warn(LOG_MEDIABRIDGE, where + ": MediaController.getTransportControls", e);
            return null;
        }
    }

    /**
     * Downscales a bitmap to {@code maxDim} on its longest edge, preserving
     * aspect. Returns the original bitmap when it's already small enough.
     */
    public static Bitmap scaleBitmap(Bitmap src, int maxDim) {
        // Example: 1024x512 with maxDim 256 gives scale 0.25 and 256x128. Math.max(1, ...) keeps a
        // thin edge from rounding to 0, so 2000x3 gives 256x1. A new bitmap is returned only when
        // scaling happened; callers compare references before recycling.
        int w = src.getWidth();
        int h = src.getHeight();
        int longest = Math.max(w, h);
        if (longest <= maxDim) return src;
        float scale = (float) maxDim / (float) longest;
        int nw = Math.max(1, Math.round(w * scale));
        int nh = Math.max(1, Math.round(h * scale));
        return Bitmap.createScaledBitmap(src, nw, nh, true);
    }

    /**
     * Unknown action names do nothing. Exceptions from transport calls are logged, not thrown, so
     * callers cannot tell a failed command from a sent one.
     */
    public static void applyTransportAction(MediaController controller, String action) {
        MediaController.TransportControls c = getTransportControlsSafe(controller, "applyMediaTransportAction");
        if (c == null) return;
        try {
            switch (action) {
                case "playPause":
                    // playPause decides from the current state. Only STATE_PLAYING sends pause;
                    // paused, buffering and stopped states, or a missing state read as STATE_NONE,
                    // all send play.
                    PlaybackState ps = getPlaybackStateSafe(controller, "applyMediaTransportAction");
                    int st = ps != null ? ps.getState() : PlaybackState.STATE_NONE;
                    if (st == PlaybackState.STATE_PLAYING) c.pause();
                    else c.play();
                    break;
                case "next":
                    c.skipToNext();
                    break;
                case "previous":
                    c.skipToPrevious();
                    break;
                default:
                    break;
            }
        } catch (RuntimeException e) {
            Logger.warn(LOG_MEDIABRIDGE, "applyMediaTransportAction: " + action, e);
        }
    }

    /**
     * Converts the {@code positionMs} argument of a method call into a long;
     * any {@link Number} is accepted.
     */
    public static long toMillis(Object raw) {
        // The Flutter standard codec delivers whole numbers as Integer or Long depending on size,
        // hence both cases. Other Numbers such as Double are truncated, so 1234.9 becomes 1234.
        // Null and non-numbers throw IllegalArgumentException, which the seekTo handler answers as
        // an ARG error.
        if (raw == null) throw new IllegalArgumentException("positionMs required");
        if (raw instanceof Long)    return (Long) raw;
        if (raw instanceof Integer) return ((Integer) raw).longValue();
        if (raw instanceof Number)  return ((Number) raw).longValue();
        throw new IllegalArgumentException("positionMs must be numeric");
    }

    /** PNG bytes as base64 for MethodChannel / EventChannel maps. */
    public static String encodeBitmapPng(Bitmap bitmap) {
        // Art is reduced to 256 on its longest edge before compressing; PNG ignores the quality
        // argument. Only the scaled copy is recycled here; the caller's bitmap is left alone, so a
        // caller that owns it must recycle it. A compress failure returns an empty string, which
        // maps treat as no art.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Bitmap thumb = scaleBitmap(bitmap, 256);
        try {
            thumb.compress(Bitmap.CompressFormat.PNG, 100, bos);
            return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        } finally {
            try {
                bos.close();
            } catch (Exception ignored) {}
            if (thumb != bitmap && !thumb.isRecycled()) {
                thumb.recycle();
            }
        }
    }

    /**
     * Copies the bitmap of a {@link BitmapDrawable}; any other drawable is
     * drawn into a new ARGB_8888 bitmap (128x128 when it has no intrinsic size).
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's bitmap is copied rather than returned, because encodeAppIcon recycles
        // the result and the drawable's own bitmap must stay usable. A null config is replaced
        // with ARGB_8888 for the copy. A null or recycled bitmap falls through to drawing.
        if (drawable instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) drawable).getBitmap();
            if (b != null && !b.isRecycled()) {
                Bitmap.Config c = b.getConfig();
                if (c == null) {
                    c = Bitmap.Config.ARGB_8888;
                }
                return b.copy(c, false);
            }
        }
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // Drawables without a size, such as colour drawables, report -1; a 128x128 canvas is used
        // then.
        if (w <= 0 || h <= 0) {
            w = 128;
            h = 128;
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return out;
    }

    // Tries the artwork getters of a BYD media info object (raw image bytes or a Bitmap)
    // and returns the first usable one as PNG base64, or "" if none.
    public static String readArtworkBase64(Object mediaInfo) {
        // Getters are tried in the listed order, and the first one that yields decodable art wins.
        // Each attempt is isolated: a missing getter, an exception, an empty array, undecodable
        // bytes or another return type moves on to the next name.
        if (mediaInfo == null) {
            return "";
        }
        String[] getters = new String[] {
                "getAlbumArt", "getCoverArt", "getThumbnail", "getImage", "getArtwork", "getAlbumCover"
        };
        for (String g : getters) {
            try {
                Object v = mediaInfo.getClass().getMethod(g).invoke(mediaInfo);
                if (v instanceof byte[]) {
                    byte[] b = (byte[]) v;
                    if (b.length == 0) {
                        continue;
                    }
                    // This decoded bitmap is owned here, so it is recycled after encoding even
                    // when encoding returns empty. A Bitmap returned directly by the device object
                    // is encoded but not recycled.
                    Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);
                    if (bm != null) {
                        try {
                            return encodeBitmapPng(bm);
                        } finally {
                            if (!bm.isRecycled()) {
                                bm.recycle();
                            }
                        }
                    }
                } else if (v instanceof Bitmap) {
                    return encodeBitmapPng((Bitmap) v);
                }
            } catch (Throwable ignored) {
            }
        }
        return "";
    }

    /**
     * Returns -1 when the getter is missing, throws, returns null or returns a non-number; callers
     * read -1 as no value. Numbers are then normalised to milliseconds by name and size, with the
     * checks applied in the order below.
     */
    public static long invokeLongGetter(String name, Object obj) {
        try {
            Object v = obj.getClass().getMethod(name).invoke(obj);
            if (v == null) {
                return -1L;
            }
            long n;
            if (v instanceof Long) {
                n = (Long) v;
            } else if (v instanceof Integer) {
                n = (Integer) v;
            } else if (v instanceof Number) {
                n = ((Number) v).longValue();
            } else {
                return -1L;
            }
            // Getters named for seconds are converted to milliseconds.
            String lower = name.toLowerCase();
            // Example: a getter whose name contains second and returns 95 gives 95000. Values of
            // 86400 or more, a day in seconds, are left to the later checks.
            if (lower.contains("second") && n < 86_400L) {
                return n * 1000L;
            }
            // Values of two hours or more are taken as milliseconds.
            if (n <= 0L || n >= 120 * 60 * 1000L) {
                return n;
            }
            if (lower.contains("milli")) {
                return n;
            }
            // Short duration/time values are taken as seconds.
            if (lower.contains("duration") || lower.contains("total")
                    || lower.contains("length") || lower.contains("time")) {
                // Example: getTotalTime returning 245 gives 245000, while 245000 stays as it is.
                // Names such as getProgress or getPosition match no keyword and come back
                // unchanged. Under a matching name any value below 10000 is multiplied, so
                // getDuration returning 8000 gives 8,000,000.
                if (n < 10_000L) {
                    return n * 1000L;
                }
            }
            return n;
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    // Read title/artist/duration/position from a BYD media info object via reflection.
    public static TrackSnapshot readMediaInfo(Object mediaInfo) {
        // Each field takes the first getter in its list that gives a usable value: a non-empty
        // string for title and artist, a positive duration, and a position of 0 or more. A
        // position getter answering -1 (missing) is therefore skipped, but a real 0 is kept. A
        // null info object yields an empty snapshot with zero times.
        TrackSnapshot out = new TrackSnapshot();
        out.title = "";
        out.artist = "";
        out.duration = 0L;
        out.position = 0L;
        if (mediaInfo == null) return out;

        String[] titleGetters = new String[] { "getTitle", "getMediaTitle", "getSongName", "getMediaName", "getFileName", "getName", "getSongTitle", "getMusicName"};
        for (String g : titleGetters) {
            String v = invokeStringGetter(g, mediaInfo);
            if (!TextUtils.isEmpty(v)) {
                out.title = v;
                break;
            }
        }
        String[] artistGetters = new String[] { "getArtist", "getArtistName", "getSingerName", "getAlbumArtist", "getAuthor" };
        for (String g : artistGetters) {
            String v = invokeStringGetter(g, mediaInfo);
            if (!TextUtils.isEmpty(v)) {
                out.artist = v;
                break;
            }
        }
        String[] durGetters = new String[] { "getDuration", "getTotalTime", "getLength", "getMediaDuration"};
        for (String g : durGetters) {
            long v = invokeLongGetter(g, mediaInfo);
            if (v > 0L) {
                out.duration = v;
                break;
            }
        }
        String[] posGetters = new String[] { "getCurrentTime", "getPlayTime", "getProgress", "getCurrentPosition", "getPosition" };
        for (String g : posGetters) {
            long v = invokeLongGetter(g, mediaInfo);
            if (v >= 0L) {
                out.position = v;
                break;
            }
        }

        // Position is not part of this test. When title, artist or duration is still missing,
        // every public no-argument get or is method is scanned, and it fills only the fields that
        // are still empty.
        if (!out.title.isEmpty() && !out.artist.isEmpty() && out.duration != 0L) {
            return out;
        }
        // Fallback: scan public getters that return a String or a number.
        for (Method m : mediaInfo.getClass().getMethods()) {
            if (m.getParameterTypes().length != 0) continue;
            if (!Modifier.isPublic(m.getModifiers())) continue;
            String n = m.getName();
            // getMethods includes inherited methods such as getClass, whose results are neither
            // String nor Number and are skipped. Boolean is not a Number, so an is method counts
            // only when it returns a string or a number.
            if (!n.startsWith("get") && !n.startsWith("is")) continue;
            Object v;
            try { v = m.invoke(mediaInfo); } catch (Throwable ignored) { continue; }
            if (v instanceof String) {
                String s = (String) v;
                if (TextUtils.isEmpty(s)) continue;
                // The key drops the get or is prefix. The title test runs first, so while the
                // title is empty a name matching both tests fills the title: getArtistName gives
                // the key artistname, which contains name. getMethods has no fixed order, so when
                // several getters match, which one wins is not fixed.
                String k = n.startsWith("get") ? n.substring(3).toLowerCase()
                        : n.substring(2).toLowerCase();
                if (out.title.isEmpty() && (k.contains("title") || k.contains("song")
                        || k.contains("name") || k.contains("file"))) {
                    out.title = s;
                } else if (out.artist.isEmpty() && (k.contains("artist") || k.contains("singer"))) {
                    out.artist = s;
                }
            } else if (v instanceof Number) {
                if (out.duration > 0L) continue;
                String k = n.toLowerCase();
                if (k.contains("duration") || k.contains("total") || k.contains("length")) {
                    long n_ = ((Number) v).longValue();
                    // Here a value above 100000 is taken as milliseconds and anything else as
                    // seconds: 240 becomes 240000, while 240500 stays. Zero is stored as 0, which
                    // keeps the duration open for a later match.
                    out.duration = (n_ > 100_000L) ? n_ : n_ * 1000L;
                }
            }
        }
        return out;
    }

    /**
     * Placeholder map used when there is no controller; it carries the same keys as a controller
     * map except controllerPackage, with zero timings and empty images.
     */
    public static HashMap<String, Object> emptyMediaMap(int sessionCount, boolean listenerEnabled) {
        HashMap<String, Object> m = new HashMap<>();
        m.put("track", "No track playing");
        m.put("artist", "Unknown artist");
        m.put("thumbnailBase64", "");
        m.put("isPlaying", Boolean.FALSE);
        m.put("listenerEnabled", listenerEnabled);
        m.put("sessionCount", sessionCount);
        Long zero = 0L;
        m.put("positionMs", zero);
        m.put("durationMs", zero);
        m.put("bufferedPositionMs", zero);
        m.put("sourceIconBase64", "");
        return m;
    }

    /**
     * Returns def when the getter is missing, throws or returns a non-number; a Long result is
     * narrowed by intValue.
     */
    public static int invokeIntGetter(String name, Object obj, int def) {
        try {
            Object v = obj.getClass().getMethod(name).invoke(obj);
            if (v instanceof Integer) return (Integer) v;
            if (v instanceof Number) return ((Number) v).intValue();
        } catch (Throwable ignored) {}
        return def;
    }

    /**
     * Reads a public static int field of the probed device class. getInt(null) needs a static
     * field. The fallback is returned when no class was probed or the field is missing, not static
     * or not an int.
     */
    public int getBydConstant(int fallback, String fieldName) {
        try {
            Class<?> cls = bydMultimediaClass;
            if (cls == null) return fallback;
            Field f = cls.getField(fieldName);
            return f.getInt(null);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Throws the reflective exceptions to its caller, which catches Throwable. Does nothing unless
     * both device and class are set. The nested parameter class and the controlMedia method are
     * looked up on every call.
     */
    public void sendBydMediaAction(String action) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        final Object device = bydMultimediaDevice;
        final Class<?> clazz = bydMultimediaClass;
        if (device == null || clazz == null) return;

        final Class<?> paramClass = Class.forName("android.hardware.bydauto.multimedia.BYDAutoMultimediaDevice$MediaControlParam");
        final Method controlMedia = clazz.getMethod("controlMedia", int.class, int.class, paramClass);

        final int modeMusic = getBydConstant(1, "MODE_MUSIC");
        // The device's current mode is reused; a missing getter or a negative mode falls back to
        // the MODE_MUSIC constant.
        int mode = invokeIntGetter("getPlayMode", device, modeMusic);
        if (mode < 0) mode = modeMusic;

        // A fresh parameter object is built with the public no-arg constructor and passed on
        // without any of its fields being set.
        Object mediaControlParam = paramClass.getDeclaredConstructor().newInstance();

        int stateNow  = invokeIntGetter("getPlayState", device, -1);
        int statePlay = getBydConstant(0, "MULTIMEDIA_STATE_PLAY");

        int action_;
        switch (action) {
            case "playPause":
                // playPause sends pause only when getPlayState equals the play-state constant; an
                // unreadable state (-1) sends play. An unknown action returns before anything is
                // invoked.
                action_ = (stateNow == statePlay) ? getBydConstant(2, "ACTION_PAUSE") : getBydConstant(1, "ACTION_PLAY");
                break;
            case "next":
                action_ = getBydConstant(4, "ACTION_PLAY_NEXT");
                break;
            case "previous":
                action_ = getBydConstant(3, "ACTION_PLAY_PRE");
                break;
            default:
                return;
        }

        controlMedia.invoke(device, mode, action_, mediaControlParam);
    }

    public void handleMediaAction(String action) {
        // The bound controller comes first, then the best current session. The multimedia device
        // is used only when no controller exists, even when a device is present.
        MediaController active = activeController;
        if (active == null) {
            List<MediaController> sessions = getActiveSessions();
            active = selectBestController(sessions);
        }
        if (active != null) {
            try {
                applyTransportAction(active, action);
                return;
            } catch (RuntimeException e) {
                Logger.warn(LOG_MEDIABRIDGE, "handleMediaAction: " + action, e);
                return;
            }
        }
        // Device failures, checked reflection errors included, are logged and not rethrown, so the
        // mediaAction call still answers success.
        final Object dev = bydMultimediaDevice;
        final Class<?> cls = bydMultimediaClass;
        if (dev != null && cls != null) {
            try {
                sendBydMediaAction(action);
            } catch (Throwable t) {
                Logger.warn(LOG_MEDIABRIDGE, "handleBydMultimediaAction", t);
            }
        }
    }

    /**
     * {@code true} while the notification listener is connected, or when it
     * is listed in the secure {@code enabled_notification_listeners} setting.
     */
    public boolean isListenerEnabled() {
        // The listener class's static connected flag answers without reading settings. Otherwise
        // the secure setting holds colon-separated flattened component names. It is matched first
        // in full form, then in short form, then by package name and class name found as separate
        // substrings.
        if (TalbevoMediaNotificationListener.connected) {
            return true;
        }
        String flat = Settings.Secure.getString(
                context.getContentResolver(), "enabled_notification_listeners");
        if (TextUtils.isEmpty(flat)) return false;
        ComponentName cn = new ComponentName(context, TalbevoMediaNotificationListener.class);
        if (flat.contains(cn.flattenToString())) return true;
        try {
            if (flat.contains(cn.flattenToShortString())) return true;
        } catch (Exception ignored) {}
        return flat.contains(context.getPackageName())
                && flat.contains("TalbevoMediaNotificationListener");
    }

    /**
     * Calls the hidden {@code AudioManager.getLatestMusicPlayPackage()} by reflection; empty if unavailable.
     */
    public String getLatestMusicPackage() {
        // The method is called by reflection because it is not in the public SDK. The result is
        // empty when the service is not an AudioManager, the method is missing or it returns a
        // non-string, and callers read empty as no latest package.
        Object o = context.getSystemService(Context.AUDIO_SERVICE);
        if (!(o instanceof AudioManager)) return "";
        AudioManager am = (AudioManager) o;
        try {
            Object v = am.getClass().getMethod("getLatestMusicPlayPackage").invoke(am);
            return v instanceof String ? (String) v : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    public HashMap<String, Object> openNotificationAccess() {
        // Routes run from most to least specific, and the first that resolves and starts wins.
        // showManualHint is true only for the general and app-details fallbacks, where the user
        // must still find notification access by hand.
        PackageManager pm = activity.getPackageManager();
        ComponentName talbevoListener =
                new ComponentName(activity, TalbevoMediaNotificationListener.class);

        //Detail settings route
        Intent detail = new Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS");
        // The detail page gets the listener's flattened component name, so it can open on this
        // app's own entry.
        detail.putExtra(
                "android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                talbevoListener.flattenToString());
        if (tryStartSettingsIntent(pm, detail)) {
            return buildSettingsResult(true, "detail", false);
        }

        if (tryStartSettingsIntent(pm, new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))) {
            return buildSettingsResult(true, "listener_list", false);
        }

        // Same listener list action, tried a second time.
        if (tryStartSettingsIntent(pm, new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))) {
            return buildSettingsResult(true, "listener_list", false);
        }

        if (tryStartSettingsIntent(pm, new Intent(Settings.ACTION_SETTINGS))) {
            return buildSettingsResult(true, "general", true);
        }
        Intent appDetails = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appDetails.setData(Uri.parse("package:" + activity.getPackageName()));
        if (tryStartSettingsIntent(pm, appDetails)) {
            return buildSettingsResult(true, "app_details", true);
        }
        return buildSettingsResult(false, "none", true);
    }

    public boolean tryStartSettingsIntent(PackageManager pm, Intent intent) {
        // An intent with no matching activity is rejected before starting, which avoids
        // ActivityNotFoundException. An exception while starting also returns false, so the caller
        // moves on to its next route.
        if (intent.resolveActivity(pm) == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.warn(LOG_MEDIABRIDGE, "tryStartSettingsIntent: " + intent.getAction(), e);
            return false;
        }
    }

    public HashMap<String, Object> snapshotMediaMap() {
        // The device map wins when a device is present; if building it throws, the session path
        // below is used instead. lockedMediaPackage is added here because this map goes straight
        // back to the method call and does not pass through emit.
        if (bydMultimediaDevice != null) {
            try {
                HashMap<String, Object> m = buildBydMediaMap(true);
                m.put("lockedMediaPackage", getLockedPackage());
                return m;
            } catch (Throwable t) {
                Logger.warn(LOG_MEDIABRIDGE, "snapshotMediaMap BYD", t);
            }
        }
        boolean enabled = isListenerEnabled();
        List<MediaController> sessions = getActiveSessions();
        MediaController active = selectBestController(sessions);
        HashMap<String, Object> out = active == null
                ? emptyMediaMap(sessions.size(), enabled)
                : buildControllerMap(active, sessions.size(), true);
        out.put("lockedMediaPackage", getLockedPackage());
        return out;
    }

    public List<MediaController> getActiveSessions() {
        // Without listener access, getActiveSessions is not called at all; a SecurityException
        // that still occurs is logged. The result is never null, so callers can call size() on it
        // directly.
        if (!isListenerEnabled()) return Collections.emptyList();
        Object svc = context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        if (!(svc instanceof MediaSessionManager)) return Collections.emptyList();
        MediaSessionManager sm = (MediaSessionManager) svc;
        try {
            List<MediaController> list = sm.getActiveSessions(
                    new ComponentName(context, TalbevoMediaNotificationListener.class));
            return list != null ? list : Collections.emptyList();
        } catch (SecurityException e) {
            Logger.warn(LOG_MEDIABRIDGE, "getActiveSessions denied (enable Talbevo under notification access)", e);
            return Collections.emptyList();
        }
    }

    public String getLockedPackage() {
        // Empty means no lock; setUserLockedMediaPackage stores a trimmed value, so a blank
        // argument clears the lock.
        SharedPreferences prefs = context.getSharedPreferences("talbevo_media", Context.MODE_PRIVATE);
        String v = prefs.getString("user_locked_media_package", "");
        return v == null ? "" : v;
    }

    /**
     * Chooses in stages. Every package seen is first recorded in knownPackages. A locked package
     * then returns its own session, or null when it has none, never another app's session.
     * Otherwise each session is sorted into buckets, each keeping its first match in list order,
     * and the buckets are returned in a fixed priority.
     */
    public MediaController selectBestController(List<MediaController> sessions) {
        if (sessions.isEmpty()) return null;

        for (MediaController c : sessions) {
            if (c == null) continue;
            String pkg = getPackageNameSafe(c, "packageNameOf");
            if (!TextUtils.isEmpty(pkg)) knownPackages.add(pkg);
        }

        // A user-locked source is used only if it has a session.
        String locked = getLockedPackage();
        if (!TextUtils.isEmpty(locked)) {
            for (MediaController c : sessions) {
                if (c == null) continue;
                String pkg = getPackageNameSafe(c, "packageNameOf");
                if (locked.equals(pkg)) return c;
            }
            return null;
        }

        SharedPreferences prefs = context.getSharedPreferences("talbevo_media", Context.MODE_PRIVATE);
        String preferred = prefs.getString("preferred_media_package", "");
        if (TextUtils.isEmpty(preferred)) preferred = null;
        String latest = getLatestMusicPackage();

        MediaController bestLatestPlaying = null;
        MediaController bestPreferredPlayingMeta = null;
        MediaController bestAnyPlayingMeta = null;
        MediaController bestPreferredPlaying = null;
        MediaController bestAnyPlaying = null;
        MediaController bestPreferredMeta = null;
        MediaController bestAnyMeta = null;
        MediaController bestPreferredAny = null;

        for (MediaController c : sessions) {
            if (c == null) continue;
            MediaMetadata meta;
            PlaybackState ps;
            // Metadata and state are read without the safe wrappers, so one failure drops that
            // session from every bucket; the final fallback loop can still return such a session.
            try {
                meta = c.getMetadata();
                ps = c.getPlaybackState();
            } catch (RuntimeException ex) {
                Logger.warn(LOG_MEDIABRIDGE, "selectBestController: skip broken session", ex);
                continue;
            }
            boolean playing = ps != null && ps.getState() == PlaybackState.STATE_PLAYING;
            boolean hasMeta = hasTrackTitle(meta);
            String pkg = getPackageNameSafe(c, "packageNameOf");
            // preferred is the last package register saw playing with a title. latest is the last
            // music player package reported by AudioManager, or empty.
            boolean isPreferred = preferred != null && preferred.equals(pkg);
            boolean isLatest = !TextUtils.isEmpty(latest) && latest.equals(pkg);
            if (isPreferred && bestPreferredAny == null) bestPreferredAny = c;
            if (isLatest && playing && hasMeta && bestLatestPlaying == null) bestLatestPlaying = c;
            if (playing && hasMeta) {
                if (bestAnyPlayingMeta == null) bestAnyPlayingMeta = c;
                if (isPreferred && bestPreferredPlayingMeta == null) bestPreferredPlayingMeta = c;
            }
            if (playing) {
                if (bestAnyPlaying == null) bestAnyPlaying = c;
                if (isPreferred && bestPreferredPlaying == null) bestPreferredPlaying = c;
            }
            if (hasMeta) {
                if (bestAnyMeta == null) bestAnyMeta = c;
                if (isPreferred && bestPreferredMeta == null) bestPreferredMeta = c;
            }
        }

        // Priority example with no latest package: sessions A (preferred, paused, titled), B
        // (playing, untitled) and C (playing, titled) give C through bestAnyPlayingMeta. Without
        // C, B beats A, because any playing session outranks a preferred titled one. The latest
        // package counts only when it is also playing with a title.
        if (bestLatestPlaying != null) return bestLatestPlaying;
        if (bestPreferredPlayingMeta != null) return bestPreferredPlayingMeta;
        if (bestAnyPlayingMeta != null) return bestAnyPlayingMeta;
        if (bestPreferredPlaying != null) return bestPreferredPlaying;
        if (bestAnyPlaying != null) return bestAnyPlaying;
        if (bestPreferredMeta != null) return bestPreferredMeta;
        if (bestAnyMeta != null) return bestAnyMeta;
        if (bestPreferredAny != null) return bestPreferredAny;
        // When no bucket matched, the first non-null session is returned, even one skipped above
        // as broken.
        for (MediaController c : sessions) if (c != null) return c;
        return null;
    }

    /**
     * Uses the same title fallback chain as putTrackInfo, so selection and display agree on
     * whether a session has a title.
     */
    public static boolean hasTrackTitle(@Nullable MediaMetadata m) {
        if (m == null) return false;
        String title = m.getString(MediaMetadata.METADATA_KEY_TITLE);
        if (TextUtils.isEmpty(title)) title = m.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE);
        if (TextUtils.isEmpty(title)) {
            MediaDescription md = m.getDescription();
            if (md != null) {
                title = md.getTitle() != null ? md.getTitle().toString() : null;
            }
        }
        return !TextUtils.isEmpty(title);
    }

    /**
     * Rebinds to the best session. It tears down the current binding's ticks and callbacks, picks
     * a controller, applies the source challenge, stores the preferred package, attaches callbacks
     * and emits with artwork. A null list means the current sessions are fetched.
     */
    public void register(List<MediaController> sessions) {
        MediaController prevActive = activeController;
        MediaController incumbent = null;
        String prevPkg = null;
        // The previous package is read before unregisterPrimaryCallback clears activeController;
        // the challenge below compares against it.
        if (prevActive != null) prevPkg = getPackageNameSafe(prevActive, "packageNameOf");

        // Stopped first, so ticks no longer poll the controller being replaced; emitCurrent starts
        // new ones when the new controller is playing.
        if (positionTicks != null) {
            handler.removeCallbacks(positionTicks);
            positionTicks = null;
        }
        unregisterSiblings();
        // Drop the primary callback of the old controller; the chosen one is registered below.
        unregisterPrimaryCallback();
        lastArtworkBase64 = "";
        // Raised before any return below, so every thumbnail fetch queued for the previous player
        // carries a smaller epoch than the one now current and does not land, even with no session.
        requestEpoch++;

        if (sessions == null) sessions = getActiveSessions();
        if (sessions == null) sessions = Collections.emptyList();
        boolean enabled = isListenerEnabled();

        MediaController next;
        // With no sessions, any challenge is dropped and activeController stays null. The device
        // map is emitted when a device exists, otherwise the placeholder map with a count of 0.
        if (sessions.isEmpty()) {
            clearChallenge();
            if (bydMultimediaDevice != null) {
                try {
                    emit(buildBydMediaMap(true));
                } catch (Throwable t) {
                    Logger.warn(LOG_MEDIABRIDGE, "rebind: BYD emit (no media sessions)", t);
                }
                return;
            }
            emit(emptyMediaMap(0, enabled));
            return;
        } else {
            next = selectBestController(sessions);
            // Null here means the locked package has no session or every entry is null; emission
            // is the same as with no sessions, but with the real session count.
            if (next == null) {
                clearChallenge();
                if (bydMultimediaDevice != null) {
                    try {
                        emit(buildBydMediaMap(true));
                    } catch (Throwable t) {
                        Logger.warn(LOG_MEDIABRIDGE, "rebind: BYD emit (no controller)", t);
                    }
                    return;
                }
                emit(emptyMediaMap(sessions.size(), enabled));
                return;
            } else {
                // Source challenge: when the chosen controller's package differs
                // from the incumbent's, the incumbent is kept for 4000ms unless
                // the challenger is playing and is the system's latest music
                // player. A new challenger restarts the window. Skipped when
                // the user locked a source.
                if (getLockedPackage().length() != 0) {
                    // A locked source skips the challenge entirely, so the user's choice switches
                    // at once.
                    clearChallenge();
                } else {
                    String nextPkg = getPackageNameSafe(next, "packageNameOf");
                    // A challenge needs both packages known and different; the first rebind after
                    // onListen has no previous package, so it binds directly.
                    if (!TextUtils.isEmpty(prevPkg) && !TextUtils.isEmpty(nextPkg) && !nextPkg.equals(prevPkg)) {
                        // The incumbent is found by package name in the new list, since the
                        // previous controller object may not be in it.
                        for (MediaController c : sessions) {
                            if (c != null && prevPkg.equals(getPackageNameSafe(c, "packageNameOf"))) {
                                incumbent = c;
                                break;
                            }
                        }
                        if (incumbent == null) {
                            // Incumbent has no session any more: promote the challenger.
                            clearChallenge();
                        } else {
                            PlaybackState psNext = getPlaybackStateSafe(next, "sourceChallenge");
                            boolean nextPlaying = psNext != null
                                    && psNext.getState() == PlaybackState.STATE_PLAYING;
                            // Fast path: a playing challenger that AudioManager also reports as
                            // its latest music package replaces the incumbent at once.
                            if (nextPlaying && nextPkg.equals(getLatestMusicPackage())) {
                                Logger.debug(LOG_MEDIABRIDGE,
                                        "source challenge: fast-path switch to " + nextPkg
                                                + " (playing + matches latestMusicPlayPackage)");
                                clearChallenge();
                            } else {
                                long now = SystemClock.elapsedRealtime();
                                // Example, in elapsedRealtime ms: a rebind at 10000 picks Y over
                                // incumbent X, so Y becomes the challenger with deadline 14000, a
                                // timeout is posted for 14250, and X stays bound. A rebind at
                                // 12000 still choosing Y keeps X; one at 14000 or later lets Y
                                // through. A different challenger Z at 12000 restarts the window,
                                // to 16000.
                                if (!nextPkg.equals(challengePackage)) {
                                    challengePackage = nextPkg;
                                    challengeDeadlineMs = now + 4000L;
                                    if (challengeTimeout != null) handler.removeCallbacks(challengeTimeout);
                                    challengeTimeout = new ActionRunnable(6, this);
                                    handler.postDelayed(challengeTimeout, 4000L + 250L);
                                    // The session list is described only when a challenge starts,
                                    // for the debug log: package, playback state (-1 when
                                    // unknown), and whether a title exists.
                                    StringBuilder diag = new StringBuilder();
                                    for (MediaController c : sessions) {
                                        if (c == null) continue;
                                        if (diag.length() > 0) diag.append(", ");
                                        PlaybackState psd = getPlaybackStateSafe(
                                                c, "describeSessions");
                                        diag.append(
                                                getPackageNameSafe(
                                                        c,
                                                        "packageNameOf"));
                                        diag.append(" state=").append(
                                                psd != null ? psd.getState() : -1);
                                        diag.append(" title=").append(
                                                hasTrackTitle(
                                                        getMetadataSafe(
                                                                c,
                                                                "describeSessions")));
                                    }
                                    Logger.debug(LOG_MEDIABRIDGE,
                                            "source challenge: " + nextPkg
                                                    + " vs incumbent " + prevPkg
                                                    + "; holding incumbent for 4000ms \u2014 sessions: "
                                                    + diag.toString());
                                    next = incumbent; // keep incumbent for this emit
                                } else if (now >= challengeDeadlineMs) {
                                    Logger.debug(LOG_MEDIABRIDGE,
                                            "source challenge: " + nextPkg + " displaced incumbent "
                                                    + prevPkg + " after full window");
                                    clearChallenge();
                                } else {
                                    // Same challenger, still inside its window: the incumbent
                                    // stays bound.
                                    next = incumbent;
                                }
                            }
                        }
                    } else {
                        clearChallenge(); // same package or empty pkg → not a challenge
                    }
                }
            }
        }
        // next is non-null here, either the selected controller or the held incumbent.
        activeController = next;

        try {
            // Only a session playing with a title becomes the preferred package, so a paused or
            // untitled app does not replace the stored preference. The guard keeps a failing
            // controller from aborting the rebind.
            PlaybackState ps = getPlaybackStateSafe(next, "rememberPreferred");
            if (ps != null && ps.getState() == PlaybackState.STATE_PLAYING && hasTrackTitle(getMetadataSafe(next, "rememberPreferred"))) {
                String pkg = getPackageNameSafe(next, "packageNameOf");
                if (!TextUtils.isEmpty(pkg)) {
                    context.getSharedPreferences("talbevo_media", Context.MODE_PRIVATE)
                            .edit().putString("preferred_media_package", pkg).apply();
                }
            }
        } catch (RuntimeException e) {
            Logger.warn(LOG_MEDIABRIDGE, "rememberPreferredIfPlayingWithMetadata", e);
        }
        try {
            // A failed registration is logged and the rebind goes on; emitCurrent still emits this
            // controller's data.
            activeController.registerCallback(primaryCallback);
        } catch (Exception e) {
            Logger.warn(LOG_MEDIABRIDGE, "registerCallback", e);
        }
        // Every other session gets a satellite callback.
        unregisterSiblings();
        if (!sessions.isEmpty()) {
            for (MediaController c : sessions) {
                if (c == null) continue;
                MediaController active = activeController;
                // The active controller is skipped so it is not notified through both its primary
                // and a satellite callback. While a challenge holds the incumbent, the challenger
                // gets a satellite callback.
                if (active != null && active.equals(c)) continue;
                MediaControllerCallback cb = new MediaControllerCallback(this, 1);
                try {
                    c.registerCallback(cb);
                    // Stored only after registration succeeds, so unregisterSiblings touches only
                    // callbacks that were actually added.
                    satelliteCallbacks.put(c, cb);
                } catch (Exception e) {
                    Logger.warn(LOG_MEDIABRIDGE, "registerSatelliteCallbacks", e);
                }
            }
        }
        emitCurrent(true);
    }

    // Emits the current state and restarts the position ticks while playing.
    public void emitCurrent(boolean withArt) {
        // With a device present, the device map is emitted and no position ticks start. With
        // neither a device nor an active controller, nothing is emitted. Errors building the
        // controller map are logged, and the tick restart still runs.
        if (bydMultimediaDevice != null) {
            try {
                emit(buildBydMediaMap(withArt));
            } catch (Throwable t) {
                Logger.warn(LOG_MEDIABRIDGE, "emitCurrentAndRetick BYD merge", t);
            }
            return;
        }
        if (activeController != null) {
            try {
                emit(buildControllerMap(activeController, getActiveSessions().size(), withArt));
            } catch (RuntimeException e) {
                Logger.warn(LOG_MEDIABRIDGE, "emitCurrentAndRetick", e);
            }
            if (positionTicks != null) {
                handler.removeCallbacks(positionTicks);
                positionTicks = null;
            }
            // Ticks start only with a listener attached, a playing session and a known duration. A
            // paused session, or one with a duration of 0, gets no ticks until the next
            // emitCurrent re-checks.
            if (bydMultimediaDevice == null && eventSink != null && activeController != null) {
                PlaybackState ps0 = getPlaybackStateSafe(activeController, "startPositionTicks");
                if (ps0 != null
                        && ps0.getState()
                        == PlaybackState.STATE_PLAYING) {
                    MediaMetadata m = getMetadataSafe(activeController, "startPositionTicks");
                    long dur = (m != null) ? m.getLong(MediaMetadata.METADATA_KEY_DURATION) : 0L;
                    if (dur > 0L) {
                        positionTicks = new PositionPollTask(this, 0);
                        handler.postDelayed(positionTicks, 400L);
                    }
                }
            }
        }
    }

    public void unregisterSiblings() {
        // Each failing unregister is logged and the rest still run; the map is cleared afterwards
        // either way.
        if (satelliteCallbacks.isEmpty()) return;
        for (Map.Entry<MediaController, MediaController.Callback> e : satelliteCallbacks.entrySet()) {
            MediaController mc = e.getKey();
            MediaController.Callback cb = e.getValue();
            if (mc == null || cb == null) continue;
            try {
                mc.unregisterCallback(cb);
            } catch (Exception x) {
                Logger.warn(LOG_MEDIABRIDGE, "unregisterSatelliteCallbacks", x);
            }
        }
        satelliteCallbacks.clear();
    }

    public void unregisterPrimaryCallback() {
        // Also clears activeController, which is why register reads the previous package before
        // calling this; unregister failures are ignored.
        if (activeController == null) return;
        try {
            activeController.unregisterCallback(primaryCallback);
        } catch (Exception ignored) {
        }
        activeController = null;
    }

    // Drops the source-challenge window and its pending timer.
    public void clearChallenge() {
        challengePackage = null;
        challengeDeadlineMs = 0L;
        if (challengeTimeout != null) {
            handler.removeCallbacks(challengeTimeout);
            challengeTimeout = null;
        }
    }

    public void fetchArtworkAsync(String url) {
        // Empty URLs and non-http(s) schemes are ignored here; local URIs go through
        // loadBitmapFromUri instead.
        if (TextUtils.isEmpty(url)) return;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Only http(s) is fetched here.
        if (scheme == null
                || !("http".equalsIgnoreCase(scheme)
                || "https".equalsIgnoreCase(scheme))) return;
        // Captured here at queue time rather than inside the task, since register may bump the
        // epoch before the task runs.
        final long epoch = requestEpoch;
        executor.execute(new ThumbnailTask(this, url, epoch));
    }

    public Bitmap loadBitmapFromMetadataUri(@Nullable MediaMetadata m, String fieldKey) {
        // http(s) values start a background fetch and return null now, so the caller moves on to
        // its next art source in the same pass. Other values load synchronously, and any failure
        // is logged and returns null.
        if (m == null) return null;
        try {
            String ustr = m.getString(fieldKey);
            if (TextUtils.isEmpty(ustr)) return null;
            Uri u = Uri.parse(ustr);
            String scheme = u.getScheme();
            if (scheme != null
                    && ("http".equalsIgnoreCase(scheme)
                    || "https".equalsIgnoreCase(scheme))) {
                fetchArtworkAsync(ustr);
                return null;
            }
            return loadBitmapFromUri(u);
        } catch (Throwable t) {
            Logger.warn(LOG_MEDIABRIDGE, "loadBitmapFromMetadataUriField " + fieldKey, t);
            return null;
        }
    }

    /** Art: metadata bitmaps, MediaDescription, or METADATA_KEY_*_URI fields. */
    public String readArtworkFromMetadata(@Nullable MediaMetadata metadata) {
        // Bitmaps carried in the metadata are checked before any URI is loaded. Remote URIs only
        // start background fetches, so one call can queue several fetches and still return an
        // empty string.
        if (metadata == null) {
            return "";
        }
        Bitmap bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        if (bitmap == null) {
            bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
        }
        if (bitmap == null) {
            bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);
        }
        if (bitmap == null) {
            try {
                MediaDescription description = metadata.getDescription();
                if (description != null) {
                    bitmap = description.getIconBitmap();
                    // A description icon URI is loaded synchronously first. When that gives
                    // nothing, the URI also goes to fetchArtworkAsync, which acts only on http(s).
                    if (bitmap == null && description.getIconUri() != null) {
                        bitmap = loadBitmapFromUri(description.getIconUri());
                        if (bitmap == null) {
                            fetchArtworkAsync(description.getIconUri().toString());
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        if (bitmap == null) {
            bitmap = loadBitmapFromMetadataUri(metadata, MediaMetadata.METADATA_KEY_ALBUM_ART_URI);
        }
        if (bitmap == null) {
            bitmap = loadBitmapFromMetadataUri(metadata, MediaMetadata.METADATA_KEY_ART_URI);
        }
        if (bitmap == null) {
            bitmap = loadBitmapFromMetadataUri(metadata, MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI);
        }
        if (bitmap != null) {
            // The chosen bitmap is encoded as a scaled PNG and is not recycled here.
            return encodeBitmapPng(bitmap);
        }
        return "";
    }

    /**
     * Loads artwork from a {@code content://} or other resolver URI, or from a
     * {@code file://} or scheme-less path. Returns {@code null} for http(s)
     * URIs, negative media ids and unreadable sources.
     */
    @Nullable
    public Bitmap loadBitmapFromUri(@Nullable Uri uri) {
        if (uri == null) return null;
        String scheme = uri.getScheme();
        // HTTP(S) is fetched asynchronously by the caller.
        if (scheme != null
                && ("http".equalsIgnoreCase(scheme)
                || "https".equalsIgnoreCase(scheme))) {
            return null;
        }
        // A numeric last segment is a media id; negative ids have no artwork.
        String lastSeg = uri.getLastPathSegment();
        if (lastSeg != null) {
            try {
                long id = Long.parseLong(lastSeg);
                if (id < 0) return null;
            } catch (NumberFormatException ignored) { }
        }
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            // A URI without a scheme is used as a file path as written, such as
            // /sdcard/Music/cover.jpg; a file URI uses its path part. An empty path returns null,
            // and a file that cannot be decoded is logged and returns null.
            String path = scheme == null ? uri.toString() : uri.getPath();
            if (!TextUtils.isEmpty(path)) {
                Bitmap bm = BitmapFactory.decodeFile(path);
                if (bm == null) {
                    Logger.warn(LOG_MEDIABRIDGE, "loadBitmapFromContentUri could not decode file " + path);
                }
                return bm;
            }
            return null;
        }
        // try-with-resources closes the stream. Missing files, unsupported or denied providers and
        // bad URIs are expected and logged at debug, anything else at warn; both return null.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            return BitmapFactory.decodeStream(in);
        } catch (
                FileNotFoundException
                        | UnsupportedOperationException
                        | SecurityException | IllegalArgumentException ignore) {
            Logger.debug(LOG_MEDIABRIDGE, "no artwork from " + uri + " (" + ignore.getClass().getSimpleName() + ")");
        } catch (Throwable t) {
            Logger.warn(LOG_MEDIABRIDGE, "loadBitmapFromContentUri " + uri, t);
        }
        return null;
    }

    public void emit(HashMap<String, Object> map) {
        // With no listener, the map is dropped before lockedMediaPackage is added. Otherwise
        // delivery is posted to the main handler as a DelayedEmit instead of being sent on the
        // caller's thread.
        if (eventSink == null) return;
        map.put("lockedMediaPackage", getLockedPackage());
        handler.post(new DelayedEmit(this, 15, map));
    }

    public HashMap<String, Object> buildBydMediaMap(boolean withArtwork) {
        // Without a device, this falls back to a placeholder that reports one session and listener
        // access, whatever the real state.
        final Object dev = bydMultimediaDevice;
        if (dev == null) return emptyMediaMap(1, true);

        boolean enabled = isListenerEnabled();
        int sessionCount = getActiveSessions().size();

        final HashMap<String, Object> m = new HashMap<>();
        // When a MediaSession is available, its data is used instead of the device's.
        MediaController active = activeController;
        // Overlay example: with a device present and a session bound, the map uses the session's
        // title, timing and art, and sets mediaSessionOverlay true. Without artwork,
        // cachedArtBase64 is reused. A runtime failure clears the partial map and falls through to
        // the device data.
        if (active != null) {
            try {
                PlaybackState state = getPlaybackStateSafe(active, "buildMapForBydMultimedia");
                boolean playing = state != null
                        && state.getState() == PlaybackState.STATE_PLAYING;
                MediaMetadata meta = getMetadataSafe(active, "buildMapForBydMultimedia");
                putTrackInfo(meta, m);
                putPlaybackTiming(active, m);
                String art = withArtwork
                        ? readArtworkFromMetadata(meta)
                        : cachedArtBase64;
                if (withArtwork) cachedArtBase64 = art;
                m.put("thumbnailBase64", art == null ? "" : art);
                String pkg = getPackageNameSafe(active, "buildMapForBydMultimedia");
                if (pkg == null) pkg = "";
                m.put("controllerPackage", pkg);
                m.put("sourceIconBase64", getIconBase64Cached(pkg));
                m.put("listenerEnabled", enabled);
                m.put("sessionCount", sessionCount);
                m.put("isPlaying", playing);
                m.put("mediaSessionOverlay", true);
                // A successful overlay restarts the throttled log count, so the next device-only
                // build logs again at once.
                bydNullMediaInfoLogCount = 0;
                return m;
            } catch (RuntimeException e) {
                Logger.warn(LOG_MEDIABRIDGE, "buildMapForBydMultimedia: overlay session failed", e);
                m.clear();
                // fall through to getPlayMediaInfo
            }
        }

        Object info;
        try {
            // If getPlayMediaInfo cannot be found or called, info stays null; readMediaInfo then
            // returns an empty snapshot and the placeholders below apply.
            Method gp = dev.getClass().getMethod("getPlayMediaInfo");
            info = gp.invoke(dev);
        } catch (Throwable t) {
            info = null;
        }

        try {
            TrackSnapshot snap = readMediaInfo(info);
            m.put("track",
                    TextUtils.isEmpty(snap.title) ? "Unknown Track" : snap.title);
            m.put("artist",
                    TextUtils.isEmpty(snap.artist) ? "Unknown Artist" : snap.artist);
            m.put("positionMs", snap.position);
            m.put("durationMs", snap.duration);
            m.put("bufferedPositionMs", 0L);

            int stateNow = invokeIntGetter("getPlayState", dev, -1);
            int statePlay = getBydConstant(0, "MULTIMEDIA_STATE_PLAY");
            m.put("isPlaying", stateNow == statePlay);

            // Device artwork is read only when asked for, then cached even when empty, so maps
            // built without artwork skip the reflective lookups.
            String art = withArtwork
                    ? readArtworkBase64(info)
                    : cachedArtBase64;
            if (withArtwork) cachedArtBase64 = art;
            m.put("thumbnailBase64", art == null ? "" : art);

            m.put("controllerPackage", "");
            m.put("sourceIconBase64", "");
        } catch (RuntimeException e) {
            // The failure branch keeps the cached art and zero timings, so the map still carries
            // every key.
            Logger.warn(LOG_MEDIABRIDGE, "putBydDeviceMediaFieldsIntoMap", e);
            putTrackInfo(null, m);
            m.put("positionMs", 0L);
            m.put("durationMs", 0L);
            m.put("bufferedPositionMs", 0L);
            m.put("isPlaying", false);
            String art = cachedArtBase64;
            m.put("thumbnailBase64", art == null ? "" : art);
            m.put("controllerPackage", "");
            m.put("sourceIconBase64", "");
        }

        m.put("listenerEnabled", enabled);
        m.put("sessionCount", sessionCount);
        m.put("mediaSessionOverlay", false);
        // Logged on the first call and then every 25th.
        bydNullMediaInfoLogCount++;
        // The counter rises on every device-only build; with no overlay in between, builds 1, 25,
        // 50 and so on write the log line.
        if (bydNullMediaInfoLogCount == 1
                || bydNullMediaInfoLogCount % 25 == 0) {
            Logger.info(LOG_MEDIABRIDGE,
                    "BYD getPlayMediaInfo is null and there is no MediaSession to merge into (notificationListenerEnabled="
                            + enabled
                            + ", activeSessionCount="
                            + sessionCount
                            + "). Grant Talbevo notification listener access, or the active audio source may not publish MediaSession metadata to third party apps.");
        }
        return m;
    }

    /**
     * Builds the map for one session; listenerEnabled is reported true here without a check. With
     * artwork, the art is read and stored in lastArtworkBase64 even when empty; without it, the
     * stored value is reused.
     */
    public HashMap<String, Object> buildControllerMap(
            MediaController c, int sessionCount, boolean withArtwork) {
        if (c == null) return emptyMediaMap(sessionCount, isListenerEnabled());
        try {
            MediaMetadata meta = getMetadataSafe(c, "buildMapForController");
            HashMap<String, Object> m = new HashMap<>();
            putTrackInfo(meta, m);
            String art;
            if (withArtwork) {
                art = readArtworkFromMetadata(meta);
                lastArtworkBase64 = art;
            } else {
                art = lastArtworkBase64;
            }
            PlaybackState prb = getPlaybackStateSafe(c, "buildMapForController");
            boolean isPlaying = prb != null
                    && prb.getState() == PlaybackState.STATE_PLAYING;
            m.put("thumbnailBase64", art);
            m.put("isPlaying", isPlaying);
            m.put("listenerEnabled", true);
            m.put("sessionCount", sessionCount);
            putPlaybackTiming(c, m);

            String pkg = getPackageNameSafe(c, "buildMapForController");
            if (pkg == null) pkg = "";
            String iconB64 = getIconBase64Cached(pkg);
            m.put("sourceIconBase64", iconB64);
            m.put("controllerPackage", pkg);
            return m;
        } catch (RuntimeException e) {
            Logger.warn(LOG_MEDIABRIDGE, "buildMapForController", e);
            // Any runtime failure gives the placeholder map, with a fresh listener check.
            return emptyMediaMap(sessionCount, isListenerEnabled());
        }
    }

    public String getIconBase64Cached(String pkg) {
        // Example: two maps for the same package reuse one encoding, and switching packages
        // re-encodes and replaces the single entry. An empty encoding is stored but not served, so
        // a package whose icon failed is retried on every call.
        if (pkg.isEmpty()) return "";
        if (pkg.equals(cachedIconPackage) && !cachedIconBase64.isEmpty()) {
            return cachedIconBase64;
        }
        String enc = encodeAppIcon(pkg);
        cachedIconPackage = pkg;
        cachedIconBase64 = enc;
        return enc;
    }

    public String encodeAppIcon(String pkg) {
        try {
            PackageManager pm = context.getPackageManager();
            // The icon is drawn into a copied bitmap, reduced to at most 128 on its longest edge
            // and PNG-encoded; finally recycles both the copy and the scaled bitmap.
            // NameNotFoundException also covers packages hidden by the package visibility rules of
            // Android 11 and later.
            Drawable icond = pm.getApplicationIcon(pkg);
            Bitmap src = drawableToBitmap(icond);
            if (src == null) {
                return "";
            }
            Bitmap thumb = scaleBitmap(src, 128);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                thumb.compress(Bitmap.CompressFormat.PNG, 100, bos);
                return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
            } finally {
                try { bos.close(); } catch (Exception ignored) {}
                if (thumb != src && !thumb.isRecycled()) {
                    thumb.recycle();
                }
                if (!src.isRecycled()) {
                    src.recycle();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(LOG_MEDIABRIDGE, "encodeLauncherIcon: package not visible or missing: " + pkg + " (add <queries> for that app or MAIN/LAUNCHER on API 30+)", e);
            return "";
        } catch (Exception e) {
            Logger.warn(LOG_MEDIABRIDGE, "encodeLauncherIcon: " + pkg, e);
            return "";
        }
    }

    public void appendIntentMatches(
            PackageManager pm, LinkedHashMap<String, HashMap<String, Object>> out, Intent query,
            boolean serviceQuery) {
        try {
            // serviceQuery selects both the query kind and which ResolveInfo field holds the
            // package. A package already in out keeps its first entry, so earlier sources keep
            // their place. A failing query is logged, and entries added before the failure stay.
            List<ResolveInfo> list = serviceQuery
                    ? pm.queryIntentServices(query, 0)
                    : pm.queryIntentActivities(query, 0);
            if (list == null) {
                return;
            }
            for (ResolveInfo ri : list) {
                String pkg = serviceQuery
                        ? (ri.serviceInfo != null ? ri.serviceInfo.packageName : null)
                        : (ri.activityInfo != null ? ri.activityInfo.packageName : null);
                if (TextUtils.isEmpty(pkg) || out.containsKey(pkg)) {
                    continue;
                }
                out.put(pkg, buildAppInfo(pm, pkg));
            }
        } catch (Exception e) {
            Logger.warn(LOG_MEDIABRIDGE, "appendIntentMatches: " + query.getAction(), e);
        }
    }

    public HashMap<String, Object> buildAppInfo(PackageManager pm, String pkg) {
        HashMap<String, Object> app = new HashMap<>();
        app.put("packageName", pkg);
        String label = pkg;
        try {
            // The label falls back to the package name when the app cannot be looked up; the icon
            // is still encoded and is empty on failure.
            ApplicationInfo li = pm.getApplicationInfo(pkg, 0);
            label = pm.getApplicationLabel(li).toString();
        } catch (Exception ignored) {}
        app.put("label", label);
        app.put("iconBase64", encodeAppIcon(pkg));
        return app;
    }

    public ArrayList<HashMap<String, Object>> collectCandidates() {
        // Builds a de-duplicated, ordered list: active session packages first, then previously
        // seen packages, then activities for MAIN with the music category, then media browser
        // services. LinkedHashMap keeps that insertion order, but knownPackages is a HashSet, so
        // its part has no fixed order. Each entry encodes an icon.
        PackageManager pm = context.getPackageManager();
        LinkedHashMap<String, HashMap<String, Object>> byPkg = new LinkedHashMap<>();
        for (MediaController c : getActiveSessions()) {
            if (c == null) continue;
            String pkg = getPackageNameSafe(c, "packageNameOf");
            if (TextUtils.isEmpty(pkg)) continue;
            if (!byPkg.containsKey(pkg)) {
                knownPackages.add(pkg);
                byPkg.put(pkg, buildAppInfo(pm, pkg));
            }
        }

        for (String pkg : knownPackages) {
            if (TextUtils.isEmpty(pkg)) continue;
            if (!byPkg.containsKey(pkg)) byPkg.put(pkg, buildAppInfo(pm, pkg));
        }

        // Apps in the music category, then media browser services.
        appendIntentMatches(
                pm,
                byPkg,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC),
                false);
        appendIntentMatches(
                pm,
                byPkg,
                new Intent("android.media.browse.MediaBrowserService"),
                true);

        return new ArrayList<>(byPkg.values());
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink sink) {
        // The sink is stored first, so the emit at the end of register reaches it.
        eventSink = sink;
        // Device state is reset before probing, so a second onListen without onCancel does not
        // keep a stale device or run a second poll.
        if (bydPollTask != null) {
            handler.removeCallbacks(bydPollTask);
            bydPollTask = null;
        }
        bydMultimediaDevice = null;
        bydMultimediaClass = null;
        try {
            // ClassNotFoundException means the platform has no such device and is logged only at
            // debug. Any other failure leaves both fields null, so the session path is used.
            Class<?> cls = Class.forName("android.hardware.bydauto.multimedia.BYDAutoMultimediaDevice");
            Object device = cls.getMethod("getInstance", Context.class)
                    .invoke(null, GrantingContextWrapper.of(activity));
            if (device != null) {
                bydMultimediaClass = cls;
                bydMultimediaDevice = device;
                Logger.info(LOG_MEDIABRIDGE,
                        "Using BYD multimedia device (getInstance uses bypass); MediaSession metadata will merge when getPlayMediaInfo is null.");
                if (bydPollTask != null) {
                    handler.removeCallbacks(bydPollTask);
                    bydPollTask = null;
                }
                bydPollTask = new PositionPollTask(this, 1);
                handler.postDelayed(bydPollTask, 1000L);
            }
        } catch (ClassNotFoundException e) {
            Logger.debug(LOG_MEDIABRIDGE, "BYD multimedia class not present");
        } catch (Throwable t) {
            Logger.warn(LOG_MEDIABRIDGE, "BYD multimedia init failed", t);
            bydMultimediaDevice = null;
            bydMultimediaClass = null;
        }
        Object svc = context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        if (svc instanceof MediaSessionManager) {
            MediaSessionManager manager = (MediaSessionManager) svc;
            // The session listener is added only with listener access, and only if it is not
            // already on this same manager; without access the flag is just cleared.
            if (!isListenerEnabled()) {
                sessionListenerAdded = false;
            } else if (!sessionListenerAdded || sessionManager != manager) {
                ComponentName cn = new ComponentName(context, TalbevoMediaNotificationListener.class);
                try {
                    manager.addOnActiveSessionsChangedListener(sessionsListener, cn);
                    sessionManager = manager;
                    sessionListenerAdded = true;
                } catch (Exception e) {
                    Logger.warn(LOG_MEDIABRIDGE, "addOnActiveSessionsChangedListener failed", e);
                    sessionListenerAdded = false;
                }
            }
        }
        // register(null) performs the first bind and emits the first map to the new sink.
        register(null);
    }

    @Override
    public void onCancel() {
        // Undoes onListen: stops the device poll and forgets the device, clears the sink so later
        // emits are dropped, then removes ticks, satellite and primary callbacks, the session
        // listener and any challenge timer. The artwork cache and log counter are reset so a later
        // listen starts fresh.
        if (bydPollTask != null) {
            handler.removeCallbacks(bydPollTask);
            bydPollTask = null;
        }
        bydMultimediaDevice = null;
        bydMultimediaClass = null;
        cachedArtBase64 = "";
        bydNullMediaInfoLogCount = 0;
        eventSink = null;
        if (positionTicks != null) {
            handler.removeCallbacks(positionTicks);
            positionTicks = null;
        }
        unregisterSiblings();
        MediaSessionManager manager = sessionManager;
        if (manager != null && sessionListenerAdded) {
            try {
                manager.removeOnActiveSessionsChangedListener(sessionsListener);
            } catch (Exception e) {
                Logger.warn(LOG_MEDIABRIDGE, "removeOnActiveSessionsChangedListener", e);
            }
        }
        sessionManager = null;
        sessionListenerAdded = false;
        unregisterPrimaryCallback();
        clearChallenge();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each case answers inside its own try. The outer catch handles anything that escapes,
        // Errors included, and logs instead of failing when the result was already completed.
        try {
            switch (call.method) {
                case "getMediaInfo":
                    try {
                        result.success(snapshotMediaMap());
                    } catch (Exception e) {
                        Logger.error(LOG_MEDIABRIDGE, "getMediaInfo", e);
                        result.error("ERROR", e.getMessage(), null);
                    }
                    return;
                case "openNotificationAccessSettings":
                    try {
                        result.success(openNotificationAccess());
                    } catch (Exception e) {
                        Logger.error(LOG_MEDIABRIDGE, "openNotificationAccessSettings", e);
                        // A failure still answers success, with the not-opened result, so the
                        // caller always receives a settings map.
                        result.success(buildSettingsResult(false, "none", true));
                    }
                    return;
                case "isNotificationListenerEnabled":
                    try {
                        result.success(isListenerEnabled());
                    } catch (Exception e) {
                        Logger.error(LOG_MEDIABRIDGE, "isNotificationListenerEnabled", e);
                        result.success(Boolean.FALSE);
                    }
                    return;
                // Answers success even when no controller or device took the action.
                case "mediaAction": {
                    String action = call.argument("action");
                    if (action != null) {
                        try {
                            handleMediaAction(action);
                            result.success(null);
                        } catch (Exception e) {
                            result.error("ERROR", e.getMessage(), null);
                        }
                        return;
                    }
                    result.error("ARG", "action required", null);
                    return;
                }
                case "getMediaCandidates":
                    try {
                        result.success(collectCandidates());
                    } catch (Exception e) {
                        Logger.error(LOG_MEDIABRIDGE, "getMediaCandidates", e);
                        result.error("ERROR", e.getMessage(), null);
                    }
                    return;
                case "getUserLockedMediaPackage":
                    try {
                        result.success(getLockedPackage());
                    } catch (Exception e) {
                        result.error("ERROR", e.getMessage(), null);
                    }
                    return;
                case "setUserLockedMediaPackage":
                    try {
                        String pkg = call.argument("packageName");
                        // Trimmed before saving, so a blank name clears the lock. apply() updates
                        // the in-memory preferences at once, so register(null) already sees the
                        // new lock and rebinds to it.
                        String trimmed = pkg == null ? "" : pkg.trim();
                        context.getSharedPreferences("talbevo_media", Context.MODE_PRIVATE)
                                .edit().putString("user_locked_media_package", trimmed).apply();
                        register(null);
                        result.success(null);
                    } catch (Exception e) {
                        Logger.error(LOG_MEDIABRIDGE, "setUserLockedMediaPackage", e);
                        result.error("ERROR", e.getMessage(), null);
                    }
                    return;
                case "seekTo": {
                    // An IllegalArgumentException from toMillis, or from anything else in the
                    // inner block, is answered as an ARG error with its message; other exceptions
                    // become ERROR. A seek with no controller, or one that fails, still answers
                    // success.
                    IllegalArgumentException badArgument;
                    try {
                        try {
                            long positionMs = toMillis(call.argument("positionMs"));
                            MediaController active = activeController;
                            if (active == null) {
                                active = selectBestController(getActiveSessions());
                            }
                            if (active != null) {
                                MediaController.TransportControls controls = getTransportControlsSafe(active, "seekTo");
                                if (controls != null) {
                                    try {
                                        controls.seekTo(positionMs);
                                    } catch (RuntimeException e) {
                                        Logger.warn(LOG_MEDIABRIDGE, "seekTo", e);
                                    }
                                }
                            }
                            result.success(null);
                            return;
                        } catch (IllegalArgumentException e) {
                            badArgument = e;
                        }
                    } catch (Exception e) {
                        Logger.error(LOG_MEDIABRIDGE, "seekTo", e);
                        result.error("ERROR", e.getMessage(), null);
                        return;
                    }
                    // Missing or non-numeric position.
                    result.error("ARG", badArgument.getMessage(), null);
                    return;
                }
                default:
                    // Unknown method names are answered as not implemented.
                    result.notImplemented();
                    return;
            }
        } catch (Throwable t) {
            Logger.error(LOG_MEDIABRIDGE, "onMethodCall: " + call.method, t);
            try {
                result.error("ERROR", t.getMessage() != null ? t.getMessage() : t.toString(), null);
            } catch (Exception e) {
                Logger.warn(LOG_MEDIABRIDGE, "result already completed for " + call.method, e);
            }
        }
    }
}
