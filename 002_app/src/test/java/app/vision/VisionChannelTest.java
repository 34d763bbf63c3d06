package app.vision;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import io.flutter.plugin.common.MethodChannel;
import android.os.Looper;
import app.obrilix.VisionPipelineHolder;
import com.aldalin.talbevo.bridges.TalbevoVisionNative;
import io.flutter.plugin.common.BinaryMessenger;
import talbevo.channel.ChannelDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** talbevo_vision bound as MainActivity binds it, without the native library "kxcore". */
@RunWith(RobolectricTestRunner.class)
public class VisionChannelTest {

    static MethodChannel.Result recorder(List<String> replies) {
        return new MethodChannel.Result() {
            @Override public void success(Object value) { replies.add("success " + value); }
            @Override public void error(String code, String message, Object details) { replies.add("error " + code); }
            @Override public void notImplemented() { replies.add("notImplemented"); }
        };
    }

    @Test
    public void visionMethodsAnswerWithoutTheNativeLibrary() throws Exception {
        try {
            TalbevoVisionNative.ensureLoaded();
        } catch (Throwable expected) {
            // as MainActivity: 360 vision stays off
        }
        BinaryMessenger messenger = new BinaryMessenger();
        VisionPipelineHolder holder = new VisionPipelineHolder();
        holder.context = RuntimeEnvironment.getApplication();
        new MethodChannel(messenger, "talbevo_vision").setMethodCallHandler(new ChannelDispatcher(8, holder));

        List<String> replies = new ArrayList<>();
        messenger.call("talbevo_vision", "isAvailable", null, recorder(replies));
        messenger.call("talbevo_vision", "start", Map.of("inputSize", 0), recorder(replies));
        messenger.call("talbevo_vision", "start", Map.of("inputSize", 640), recorder(replies));
        messenger.call("talbevo_vision", "stop", null, recorder(replies));
        messenger.call("talbevo_vision", "rotate", null, recorder(replies));
        assertEquals(List.of("success false", "error bad_args", "error native_unavailable", "success null",
                "notImplemented"), replies);

        // The pano probe sweeps ids 0..5; the camera class name is in the hidden store, so none opens.
        replies.clear();
        messenger.call("talbevo_vision", "probePanoCameraId", null, recorder(replies));
        for (int i = 0; i < 300 && replies.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("success -1"), replies);
    }
}
