package app.vision;

import android.media.Image;
import android.media.ImageReader;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * Takes the first frame of a probed camera: writes its width, height and 1 if its luma is not
 * black into frameInfo, then releases the latch. Later frames are dropped.
 */
public final class ProbeFrameListener implements ImageReader.OnImageAvailableListener {
    public final int[] frameInfo;
    public final CountDownLatch latch;

    public ProbeFrameListener(int[] frameInfo, CountDownLatch latch) {
        this.frameInfo = frameInfo;
        this.latch = latch;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) return;
        try {
            if (latch.getCount() == 0) return;
            frameInfo[0] = image.getWidth();
            frameInfo[1] = image.getHeight();
            ByteBuffer luma = image.getPlanes()[0].getBuffer();
            // Every 64th luma byte is sampled; a value above 16 counts as not black.
            for (int i = 0; i < luma.limit(); i += 64) {
                if ((luma.get(i) & 0xff) > 16) { frameInfo[2] = 1; break; }
            }
            latch.countDown();
        } finally {
            image.close();
        }
    }
}
