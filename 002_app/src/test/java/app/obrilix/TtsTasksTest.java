package app.obrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;

import app.bridge.ActionRunnable;
import app.channel.MethodResult;
import app.cluster.BridgeWorkTask;

import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The model zip (BridgeWorkTask's default branch) and release (ActionRunnable 8). */
@RunWith(RobolectricTestRunner.class)
public class TtsTasksTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final TtsEngine engine = new TtsEngine();
    final Object[] reply = new Object[1];
    final MethodResult result = new MethodResult() {
        public void success(Object value) { reply[0] = value; }
        public void error(String code, String message, Object details) { reply[0] = code; }
        public void notImplemented() { reply[0] = "notImplemented"; }
    };

    boolean unzip(String... entries) throws Exception {
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : entries) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        new BridgeWorkTask(engine, tmp.getRoot() + "/model", zip.getPath(), result, 4).run();
        shadowOf(Looper.getMainLooper()).idle();
        return (Boolean) reply[0];
    }

    @Test
    public void preparesTheModelFromItsZip() throws Exception {
        assertTrue(unzip("vits/model.onnx", "vits/tokens.txt"));
        assertEquals("vits/tokens.txt", Files.readString(new File(tmp.getRoot(), "model/vits/tokens.txt").toPath()));
    }

    @Test
    public void refusesAZipWhoseEntriesLeaveTheModelDir() throws Exception {
        assertFalse(unzip("../model2/evil.txt"));
        assertFalse(new File(tmp.getRoot(), "model2").exists());
    }

    @Test
    public void releaseFreesTheVoiceAndTheTrack() throws Exception {
        unzip("vits/model.onnx", "vits/tokens.txt");
        OfflineTtsConfig config = new OfflineTtsConfig();
        config.getModel().getVits().setModel(tmp.getRoot() + "/model/vits/model.onnx");
        config.getModel().getVits().setTokens(tmp.getRoot() + "/model/vits/tokens.txt");
        engine.tts = new OfflineTts(null, config);
        AudioTrack track = engine.getOrCreateTrack(engine.tts.sampleRate());
        new ActionRunnable(8, engine).run();
        assertNull(engine.tts);
        assertNull(engine.audioTrack);
        assertEquals(0, engine.trackSampleRate);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }
}
