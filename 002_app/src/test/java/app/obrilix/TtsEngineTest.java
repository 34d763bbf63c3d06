package app.obrilix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TtsEngineTest.FloatTrack.class)
public class TtsEngineTest {
    static final String SENTENCE = "Turn left in two hundred metres.";

    /** ShadowAudioTrack keeps byte writes only; this one also keeps float writes. */
    @Implements(AudioTrack.class)
    public static class FloatTrack extends ShadowAudioTrack {
        public static final List<Float> written = new ArrayList<>();
        static Runnable onWrite;

        @Implementation
        protected int native_write_float(float[] data, int offset, int size, int format, boolean blocking) {
            for (int i = offset; i < offset + size; i++) written.add(data[i]);
            if (onWrite != null) onWrite.run();
            return size;
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final TtsEngine engine = new TtsEngine();
    final Object[] reply = new Object[1];

    @Before
    public void setUp() throws Exception {
        FloatTrack.written.clear();
        FloatTrack.onWrite = null;
        File model = tmp.newFile("model.onnx");
        OfflineTtsConfig config = new OfflineTtsConfig();
        config.getModel().getVits().setModel(model.getPath());
        config.getModel().getVits().setTokens(tmp.newFile("tokens.txt").getPath());
        engine.tts = new OfflineTts(null, config);
    }

    List<Float> synthesize() {
        List<Float> samples = new ArrayList<>();
        engine.tts.generateWithCallback(SENTENCE, 0, 1f, chunk -> {
            for (float f : chunk) samples.add(f);
            return 1;
        });
        return samples;
    }

    void speak() {
        int gen = engine.generation.incrementAndGet();
        new SpeakTask(engine, engine.tts, SENTENCE, 0, 1f, gen, SENTENCE.length(), new MethodChannel.Result() {
            public void success(Object result) { reply[0] = result; }
            public void error(String code, String message, Object details) { reply[0] = code; }
            public void notImplemented() { reply[0] = "notImplemented"; }
        }).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void speakWritesTheSentencesSamplesToTheTrack() {
        List<Float> expected = synthesize();
        speak();
        assertEquals(true, reply[0]);
        assertTrue(expected.size() > 1000);
        assertArrayEquals(expected.toArray(), FloatTrack.written.toArray());
    }

    @Test
    public void invalidateStopsThePromptBeingSpoken() {
        int all = synthesize().size();
        FloatTrack.onWrite = engine::invalidate;
        speak();
        assertEquals(true, reply[0]);
        assertTrue(FloatTrack.written.size() < all);
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, engine.audioTrack.getPlayState());
    }
}
