/*
 * Speaks one prompt on the engine's shared track. It resets the track, streams generated chunks
 * through an AudioWriteCallback tagged with this prompt's generation, and then posts a boolean
 * result to the main thread. The generation number lets a newer prompt cut this one off in the
 * middle of generation.
 */
package app.obrilix;

import android.media.AudioTrack;

import io.flutter.plugin.common.MethodChannel;
import app.cluster.BooleanResultTask;
import app.vision.Logger;

import com.k2fsa.sherpa.onnx.OfflineTts;

/** Generates and plays one prompt on the shared AudioTrack, then posts the result to the main thread. */
public final class SpeakTask implements Runnable {
    public final TtsEngine engine;
    public final OfflineTts tts;
    public final String text;
    public final int speakerId;
    public final float speed;
    public final int generation;
    public final int textLength;
    public final MethodChannel.Result result;

    public SpeakTask(TtsEngine engine, OfflineTts tts, String text, int speakerId,
              float speed, int generation, int textLength, MethodChannel.Result result) {
        this.engine = engine;
        this.tts = tts;
        this.text = text;
        this.speakerId = speakerId;
        this.speed = speed;
        this.generation = generation;
        this.textLength = textLength;
        this.result = result;
    }

    @Override
    public void run() {
        boolean success = true;
        // A one-element array, so the callback can report a write failure back to this method.
        final boolean[] writeFailed = {false};
        try {
            // The track is recreated if the model's sample rate differs from the previous
            // prompt's.
            AudioTrack track = engine.getOrCreateTrack(tts.sampleRate());
            // pause()+flush() drops audio still queued from a previous prompt
            // before this prompt starts playing.
            synchronized (engine.trackLock) {
                track.pause();
                track.flush();
                track.play();
            }
            tts.generateWithCallback(text, speakerId, speed,
                    new AudioWriteCallback(engine, generation, track, writeFailed));
            // A superseded prompt still counts as success; only a write error or an exception
            // reports false.
            if (engine.generation.get() != generation) {
                Logger.info("SherpaTts", "speak superseded by a newer prompt");
            } else if (writeFailed[0]) {
                // A write error cut the prompt short.
                Logger.warn("SherpaTts", "speak ended early: AudioTrack write error"
                        + " (textLen=" + textLength + ")");
                success = false;
            }
        } catch (Throwable t) {
            Logger.warn("SherpaTts", "speak failed with exception"
                    + " (textLen=" + textLength + ", gen=" + generation + ")", t);
            success = false;
        }
        // Posted after every path, including a caught throwable, so the caller gets a reply.
        engine.mainHandler.post(new BooleanResultTask(result, success, 17));
    }
}
