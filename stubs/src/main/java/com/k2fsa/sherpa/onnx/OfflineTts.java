// Stand-in for sherpa-onnx's OfflineTts (native ONNX speech synthesis, not served): FreeTTS's kevin16 voice makes the samples.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import com.sun.speech.freetts.Voice;
import com.sun.speech.freetts.audio.NullAudioPlayer;
import com.sun.speech.freetts.en.us.cmu_us_kal.KevinVoiceDirectory;

import java.io.File;

import javax.sound.sampled.AudioFormat;

import kotlin.jvm.functions.Function1;

public class OfflineTts {
    private final Voice voice;

    /** Loads the model the config names; its model and tokens files must exist, as sherpa-onnx reads both. */
    public OfflineTts(AssetManager assetManager, OfflineTtsConfig config) {
        OfflineTtsVitsModelConfig vits = config.getModel().getVits();
        if (!new File(vits.getModel()).isFile() || !new File(vits.getTokens()).isFile()) {
            throw new IllegalArgumentException("model or tokens missing: " + vits.getModel());
        }
        voice = new KevinVoiceDirectory().getVoices()[1];
        voice.allocate();
    }

    public int sampleRate() {
        return 16000;
    }

    /** Hands each chunk of mono float samples to callback, until it returns 0. speed > 1 speaks faster. */
    public synchronized void generateWithCallback(String text, int sid, float speed,
            Function1<float[], Integer> callback) {
        boolean[] stopped = {false};
        voice.setDurationStretch(1f / speed);
        voice.setAudioPlayer(new NullAudioPlayer() {
            private boolean bigEndian = true;

            @Override
            public void setAudioFormat(AudioFormat format) {
                bigEndian = format.isBigEndian();
            }

            @Override
            public boolean write(byte[] data, int offset, int size) {
                if (stopped[0]) return false;
                float[] samples = new float[size / 2];
                for (int i = 0; i < samples.length; i++) {
                    int hi = data[offset + 2 * i + (bigEndian ? 0 : 1)];
                    int lo = data[offset + 2 * i + (bigEndian ? 1 : 0)] & 0xff;
                    samples[i] = (short) ((hi << 8) | lo) / 32768f;
                }
                stopped[0] = callback.invoke(samples) == 0;
                return !stopped[0];
            }
        });
        voice.speak(text);
    }

    public void release() {
        voice.deallocate();
    }
}
