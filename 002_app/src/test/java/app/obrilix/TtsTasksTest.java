package app.obrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;
import app.cluster.BridgeWorkTask;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import talbevo.channel.ChannelDispatcher;

/** The model zip (BridgeWorkTask's default branch) and the talbevo_sherpa_tts channel (ChannelDispatcher 7). */
@RunWith(RobolectricTestRunner.class)
public class TtsTasksTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final TtsEngine engine = new TtsEngine();
    final Object[] reply = new Object[1];
    final MethodChannel.Result result = new MethodChannel.Result() {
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

    /** talbevo_sherpa_tts bound as MainActivity binds it: prepare, load, speak, stop, release. */
    @Test
    @Config(shadows = TtsEngineTest.FloatTrack.class)
    public void channelPreparesLoadsSpeaksStopsAndReleases() throws Exception {
        BinaryMessenger messenger = new BinaryMessenger();
        new MethodChannel(messenger, "talbevo_sherpa_tts").setMethodCallHandler(new ChannelDispatcher(7, engine));
        String zip = tmp.getRoot() + "/m.zip", dir = tmp.getRoot() + "/voices";
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"amy.onnx", "tokens.txt"}) { out.putNextEntry(new ZipEntry(name)); out.write(1); }
        }
        assertEquals(true, call(messenger, "prepareModel", Map.of("zipPath", zip, "destDir", dir)));
        assertEquals(false, call(messenger, "load", Map.of("modelDir", dir, "voice", "bob")));
        assertEquals(true, call(messenger, "load", Map.of("modelDir", dir, "voice", "amy")));
        TtsEngineTest.FloatTrack.written.clear();
        assertEquals(true, call(messenger, "speak", Map.of("text", "Hello there.")));
        assertTrue(TtsEngineTest.FloatTrack.written.size() > 1000);
        assertEquals(true, call(messenger, "stop", null));
        AudioTrack track = engine.audioTrack;
        assertEquals(true, call(messenger, "release", null));
        engine.executor.submit(() -> { }).get();
        assertNull(engine.tts);
        assertNull(engine.audioTrack);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        assertEquals(false, call(messenger, "speak", Map.of("text", "Hello")));
    }

    Object call(BinaryMessenger messenger, String method, Object args) throws Exception {
        reply[0] = null;
        messenger.call("talbevo_sherpa_tts", method, args, result);
        for (int i = 0; i < 500 && reply[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply[0];
    }
}
