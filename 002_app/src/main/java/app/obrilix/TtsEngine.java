/*
 * Shared state for speech playback: a single-thread executor, a main-thread handler, the loaded
 * model and voice, one reusable AudioTrack, and a generation counter. Each prompt captures the
 * counter's value, and invalidate bumps it so that running generation stops. trackLock serializes
 * pausing, flushing and recreating the track.
 */
package app.obrilix;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.k2fsa.sherpa.onnx.OfflineTts;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class TtsEngine {
    public static volatile boolean warnedMissing = false;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public AudioTrack audioTrack;
    public int trackSampleRate;
    public volatile OfflineTts tts;
    public volatile String voice;
    public final AtomicInteger generation = new AtomicInteger(0);
    public final Object trackLock = new Object();

    public static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }

    /** Ends the prompt being spoken: its generation stops at the next chunk and queued audio is dropped. */
    public void invalidate() {
        // The counter is incremented before flushing, so chunks generated after this point are
        // rejected by the callback instead of refilling the track.
        generation.incrementAndGet();
        synchronized (trackLock) {
            if (audioTrack != null) {
                audioTrack.pause();
                audioTrack.flush();
            }
        }
    }

    /** Returns the shared track, recreating it when the sample rate changes. */
    public AudioTrack getOrCreateTrack(int sampleRate) {
        synchronized (trackLock) {
            AudioTrack existing = audioTrack;
            // The track is reused only when the rate matches; otherwise the old track is released
            // before a new one replaces it.
            if (existing != null && trackSampleRate == sampleRate) return existing;
            if (existing != null) existing.release();
            int minBuf = AudioTrack.getMinBufferSize(sampleRate, 4, 4);
            // Doubles the platform minimum, so 3528 becomes 7056 bytes. If the query returns a
            // non-positive value, it falls back to half a second of 4-byte float mono samples, so
            // 22050 Hz gives 44100 bytes.
            int bufferBytes = minBuf > 0 ? minBuf * 2 : sampleRate * 4 / 2;
            audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(bufferBytes)
                    .build();
            trackSampleRate = sampleRate;
            return audioTrack;
        }
    }
}
