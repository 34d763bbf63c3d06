package app.obrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.util.Base64;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.EventChannel;
import com.aldalin.talbevo.listeners.TalbevoMediaNotificationListener;
import com.sun.net.httpserver.HttpServer;
import io.flutter.plugin.common.BinaryMessenger;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationListenerService;

/** talbevo_media, talbevo_media_events and talbevo_system_notification_events bound as MainActivity.configureFlutterEngine binds them; two players. */
@RunWith(RobolectricTestRunner.class)
public class MediaBridgeTest {
    final BinaryMessenger messenger = new BinaryMessenger();
    final List<Object> events = new ArrayList<>();
    final List<String> transport = new ArrayList<>();
    Activity activity;
    MediaController radio;
    MediaController player;
    MediaBridge bridge;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(activity, TalbevoMediaNotificationListener.class).flattenToString());
        messenger.host = new BinaryMessenger.Host() {
            public void onInvoke(String channel, String method, Object arguments, MethodChannel.Result reply) {}
            public void onEvent(String channel, String kind, Object value) { events.add(value); }
        };
        radio = startPlayer("com.example.radio", "Morning News", PlaybackState.STATE_PAUSED);
        player = startPlayer("com.example.player", "Blue Train", PlaybackState.STATE_PLAYING);
        bridge = new MediaBridge(activity.getApplicationContext(), activity);
        new MethodChannel(messenger, "talbevo_media").setMethodCallHandler(bridge);
        new EventChannel(messenger, "talbevo_media_events").setStreamHandler(bridge);
    }

    MediaController startPlayer(String pkg, String title, int state) {
        // The player's session side, as the system hands it its controller's transport calls.
        Binder binder = new Binder();
        MediaController c = new MediaController(activity, new MediaSession.Token(Process.myUid(),
                new ISessionController.Default() {
                    public IBinder asBinder() { return binder; }
                    public void next(String caller) { transport.add(pkg + " next"); }
                    public void seekTo(String caller, long pos) { transport.add(pkg + " seekTo " + pos); }
                }));
        shadowOf(c).setPackageName(pkg);
        shadowOf(c).setMetadata(track(title));
        shadowOf(c).setPlaybackState(state(state));
        shadowOf((MediaSessionManager) activity.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(c);
        return c;
    }

    static MediaMetadata track(String title) {
        return new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Artist of " + title)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 180_000L).build();
    }

    static PlaybackState state(int state) {
        return new PlaybackState.Builder().setState(state, 5_000L, 1f).build();
    }

    Map<?, ?> lastEvent() {
        shadowOf(Looper.getMainLooper()).idle();
        return (Map<?, ?>) events.get(events.size() - 1);
    }

    Object call(String method, Map<String, Object> args) {
        Object[] reply = new Object[1];
        messenger.call("talbevo_media", method, args, new MethodChannel.Result() {
            public void success(Object result) { reply[0] = result; }
            public void error(String code, String message, Object details) { reply[0] = code + ": " + message; }
            public void notImplemented() { reply[0] = "notImplemented"; }
        });
        return reply[0];
    }

    @Test
    public void eventsFollowTrackPlayStateAndSession() {
        messenger.listen("talbevo_media_events", null);
        assertEquals("Blue Train", lastEvent().get("track"));
        assertEquals(true, lastEvent().get("isPlaying"));
        assertEquals("com.example.player", lastEvent().get("controllerPackage"));

        shadowOf(player).executeOnMetadataChanged(track("Giant Steps"));
        assertEquals("Giant Steps", lastEvent().get("track"));
        shadowOf(player).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED));
        assertEquals(false, lastEvent().get("isPlaying"));

        MediaSessionManager msm = (MediaSessionManager) activity.getSystemService(Context.MEDIA_SESSION_SERVICE);
        shadowOf(msm).clearControllers();
        shadowOf(msm).addController(radio);
        assertEquals("Morning News", lastEvent().get("track"));
        assertEquals(1, lastEvent().get("sessionCount"));
    }

    @Test
    public void challengerTakesOverOnlyAfterTheHoldWindow() {
        messenger.listen("talbevo_media_events", null);
        shadowOf(player).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED));
        shadowOf(radio).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PLAYING));
        assertEquals("Blue Train", lastEvent().get("track"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4_250));
        assertEquals("Morning News", lastEvent().get("track"));
    }

    @Test
    public void withNoSessionLeftTheMultimediaDeviceTakesTheActions() {
        messenger.listen("talbevo_media_events", null);
        shadowOf((MediaSessionManager) activity.getSystemService(Context.MEDIA_SESSION_SERVICE)).clearControllers();
        shadowOf(player).executeOnSessionDestroyed();
        assertEquals("Unknown Track", lastEvent().get("track"));
        assertEquals(false, lastEvent().get("isPlaying"));
        assertNull(call("mediaAction", Map.of("action", "playPause")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(true, lastEvent().get("isPlaying"));
    }

    @Test
    public void aCoverFetchedForTheGonePlayerDoesNotLand() throws Exception {
        byte[] png = Base64.decode(MediaBridge.encodeBitmapPng(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)), 0);
        CountDownLatch gone = new CountDownLatch(1);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            try { gone.await(); } catch (InterruptedException e) { }
            x.sendResponseHeaders(200, png.length);
            x.getResponseBody().write(png);
            x.close();
        });
        http.start();
        shadowOf(player).setMetadata(new MediaMetadata.Builder(track("Blue Train")).putString(
                MediaMetadata.METADATA_KEY_ART_URI, "http://127.0.0.1:" + http.getAddress().getPort() + "/c.png").build());
        messenger.listen("talbevo_media_events", null);
        shadowOf((MediaSessionManager) activity.getSystemService(Context.MEDIA_SESSION_SERVICE)).clearControllers();
        shadowOf(player).executeOnSessionDestroyed();
        assertEquals("Unknown Track", lastEvent().get("track"));
        gone.countDown();
        bridge.executor.submit(() -> { }).get();
        http.stop(0);
        assertEquals("", lastEvent().get("thumbnailBase64"));
    }

    @Test
    public void methodsAnswerThroughTheChannel() {
        assertEquals("Blue Train", ((Map<?, ?>) call("getMediaInfo", null)).get("track"));
        assertEquals(true, call("isNotificationListenerEnabled", null));
        assertEquals("none", ((Map<?, ?>) call("openNotificationAccessSettings", null)).get("target"));
        assertEquals(2, ((List<?>) call("getMediaCandidates", null)).size());

        assertNull(call("mediaAction", Map.of("action", "next")));
        assertNull(call("seekTo", Map.of("positionMs", 42_000)));
        assertEquals(List.of("com.example.player next", "com.example.player seekTo 42000"), transport);
        assertEquals("ARG: action required", call("mediaAction", Map.of()));
        assertEquals("ARG: positionMs required", call("seekTo", Map.of()));

        assertNull(call("setUserLockedMediaPackage", Map.of("packageName", " com.example.radio ")));
        assertEquals("com.example.radio", call("getUserLockedMediaPackage", null));
        assertEquals("Morning News", ((Map<?, ?>) call("getMediaInfo", null)).get("track"));
        assertEquals("notImplemented", call("shuffle", null));
    }

    @Test
    public void postedNotificationReachesTheNotificationEventsChannel() {
        new EventChannel(messenger, "talbevo_system_notification_events").setStreamHandler(new EventSinkHolder());
        messenger.listen("talbevo_system_notification_events", null);
        TalbevoMediaNotificationListener listener =
                Robolectric.buildService(TalbevoMediaNotificationListener.class).create().get();
        Notification n = new Notification.Builder(activity, "chat").setContentTitle("Anna").build();
        n.extras.putCharSequence(Notification.EXTRA_TEXT, "x".repeat(2_500));
        ShadowNotificationListenerService shadow = shadowOf(listener);
        shadow.addActiveNotification("com.example.chat", 7, n);
        listener.onNotificationPosted(listener.getActiveNotifications()[0]);

        Map<?, ?> event = lastEvent();
        assertEquals("Anna", event.get("title"));
        assertEquals(2_001, ((String) event.get("text")).length());
        assertEquals("com.example.chat", event.get("packageName"));
    }
}
