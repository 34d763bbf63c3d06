/*
 * Streams each PCM chunk from speech generation into the AudioTrack and tells the generator
 * whether to continue: 1 keeps going, 0 stops.
 */
package app.obrilix;

import android.media.AudioTrack;

import app.vision.Logger;

import kotlin.jvm.functions.Function1;

/** Writes each generated PCM chunk to the track; returns 0 to stop generation. */
public class AudioWriteCallback implements Function1 {
    public final TtsEngine engine;
    public final int generation;
    public final AudioTrack track;
    public final boolean[] errorFlag;

    public AudioWriteCallback(TtsEngine engine, int generation, AudioTrack track, boolean[] errorFlag) {
        this.engine = engine;
        this.generation = generation;
        this.track = track;
        this.errorFlag = errorFlag;
    }

    public Integer invoke(float[] pcm) {
        // A newer prompt has bumped the engine's generation, so this chunk is dropped and
        // generation stops.
        if (this.engine.generation.get() != generation) return 0;
        int written = track.write(pcm, 0, pcm.length, 0);
        // A negative count is an error code; the shared one-element flag carries it back to the
        // task that started generation.
        if (written < 0) {
            errorFlag[0] = true;
            Logger.warn("SherpaTts", "speak: AudioTrack.write returned " + written + " (gen=" + generation + ")");
            return 0;
        }
        return 1;
    }

    @Override
    public Object invoke(Object obj) {
        return invoke((float[]) obj);
    }
}
