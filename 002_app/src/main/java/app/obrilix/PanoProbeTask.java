package app.obrilix;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;
import app.vision.PanoProber;

/**
 * Kind 0 runs the pano probe on the holder's executor (cancelled once the holder's probe generation
 * moves on) and posts kind 1, which answers the id on the main thread.
 */
public final class PanoProbeTask implements Runnable {
    public final VisionPipelineHolder holder;
    public final int value;
    public final MethodChannel.Result result;
    public final int kind;

    public PanoProbeTask(VisionPipelineHolder holder, int value, MethodChannel.Result result, int kind) {
        this.holder = holder;
        this.value = value;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            int id = PanoProber.probePanoCameraId(holder.context, new ValueMismatchSupplier(holder, value));
            new Handler(Looper.getMainLooper()).post(new PanoProbeTask(holder, id, result, 1));
            return;
        }
        result.success(value);
    }
}
