package app.obrilix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.MediaController;
import android.text.TextUtils;

import app.vision.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ThumbnailTask implements Runnable {
    public final MediaBridge bridge;
    public final String source;
    public final long epoch;
    public final int kind;

    public ThumbnailTask(MediaBridge bridge, String httpArtUri, long epochSnapshot) {
        this.kind = 0;
        this.bridge = bridge;
        this.source = httpArtUri;
        this.epoch = epochSnapshot;
    }

    public ThumbnailTask(MediaBridge bridge, long epoch, String base64) {
        this.kind = 1;
        this.bridge = bridge;
        this.epoch = epoch;
        this.source = base64;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Bitmap bm = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(source).openConnection();
                    connection.setConnectTimeout(6000);
                    connection.setReadTimeout(10000);
                    connection.setInstanceFollowRedirects(true);
                    Bitmap decoded;
                    try (InputStream in = connection.getInputStream()) {
                        decoded = BitmapFactory.decodeStream(in);
                    }
                    bm = decoded;
                } catch (Throwable t) {
                    Logger.warn("TalbevoMedia", "loadHttpBitmap", t);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                if (bm != null) {
                    String b64 = MediaBridge.encodeBitmapPng(bm);
                    if (!bm.isRecycled()) {
                        bm.recycle();
                    }
                    if (!TextUtils.isEmpty(b64)) {
                        bridge.handler.post(new ThumbnailTask(bridge, epoch, b64));
                    }
                }
                return;
            }
            case 1: {
                if (epoch != bridge.requestEpoch) {
                    return;
                }
                bridge.cachedArtBase64 = source;
                bridge.lastArtworkBase64 = source;
                if (bridge.eventSink == null) {
                    return;
                }
                try {
                    if (bridge.bydMultimediaDevice != null) {
                        bridge.emit(bridge.buildBydMediaMap(false));
                        return;
                    }
                    MediaController controller = bridge.activeController;
                    if (controller != null) {
                        bridge.emit(bridge.buildControllerMap(
                                controller, bridge.getActiveSessions().size(), false));
                    }
                } catch (Throwable t) {
                    Logger.warn("TalbevoMedia", "pushThumbnailRefresh", t);
                }
                return;
            }
        }
    }
}
