package talbevo.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import app.bridge.ActionRunnable;
import app.cluster.BooleanResultTask;
import app.cluster.BridgeWorkTask;
import app.obrilix.SpeakTask;
import app.obrilix.TtsEngine;
import app.vision.Logger;

import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;

import java.io.File;

/**
 * The method-call handler of the channels whose calls go straight to one object; kind selects the
 * channel and the type of target.
 */
public final class ChannelDispatcher implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final Object target;

    public ChannelDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (kind) {
            case 2:
                ((embed.EmbedHostView) target).onMethodCall(call, result);
                return;
            case 6:
                phone((app.obrilix.PhoneBridge) target, call, result);
                return;
            case 4:
                halApiService(call, result);
                return;
            case 3:
                ((app.obrilix.GlesVehicleBridge) target).onMethodCall(call, result);
                return;
            case 5:
                ((app.obrilix.NavMapHost) target).onMethodCall(call, result);
                return;
            case 7:
                sherpaTts((TtsEngine) target, call, result);
                return;
            case 8:
                ((app.obrilix.VisionPipelineHolder) target).onVisionCall(call, result);
                return;
            default:
                result.notImplemented();
        }
    }

    /** talbevo_hal_api_service (target: the activity): start, stop and status of the HAL daemon client. */
    private static void halApiService(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "start":
                app.obrilix.HalDaemonManager.start();
                result.success(Boolean.TRUE);
                return;
            case "stop":
                app.obrilix.HalDaemonManager.stop();
                result.success(Boolean.TRUE);
                return;
            case "status":
                result.success(app.obrilix.HalDaemonManager.status());
                return;
            default:
                result.notImplemented();
        }
    }

    /** talbevo_phone: one method per PhoneBridge operation, named after it. */
    private static void phone(app.obrilix.PhoneBridge bridge, MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "buildStatus": result.success(bridge.buildStatus()); return;
            case "dial": bridge.dial(call.argument("number"), result); return;
            case "refreshPhonebook": bridge.refreshPhonebook(result); return;
            case "getContacts": bridge.getContacts(result); return;
            case "getCallLog": bridge.getCallLog(call.argument("limit"), result); return;
            case "checkPermissionState": result.success(bridge.checkPermissionState()); return;
            case "requestPermissions": bridge.requestPermissions(result); return;
            case "openBluetoothSettings": bridge.openBluetoothSettings(result); return;
            default: result.notImplemented();
        }
    }

    /**
     * talbevo_sherpa_tts. Model work and speech run in order on the engine's executor; speak, stop and
     * release first end the prompt being spoken (a new generation).
     */
    private static void sherpaTts(TtsEngine engine, MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            // {zipPath, destDir}: unpacks a voice model; true once every entry is written under destDir.
            case "prepareModel":
                engine.executor.execute(new BridgeWorkTask(engine, call.argument("destDir"),
                        call.argument("zipPath"), result, 4));
                return;
            // {modelDir, voice}: loads modelDir/<voice>.onnx with modelDir/tokens.txt.
            case "load": {
                String modelDir = (String) call.argument("modelDir");
                String voice = (String) call.argument("voice");
                if (TtsEngine.isBlank(modelDir) || TtsEngine.isBlank(voice)) {
                    result.error("bad_args", "modelDir and voice required", null);
                    return;
                }
                engine.executor.execute(() -> {
                    boolean ok = voice.equals(engine.voice) && engine.tts != null;
                    if (!ok) {
                        try {
                            OfflineTtsConfig config = new OfflineTtsConfig();
                            config.getModel().getVits().setModel(new File(modelDir, voice + ".onnx").getPath());
                            config.getModel().getVits().setTokens(new File(modelDir, "tokens.txt").getPath());
                            OfflineTts tts = new OfflineTts(null, config);
                            new ActionRunnable(8, engine).run();
                            engine.tts = tts;
                            engine.voice = voice;
                            ok = true;
                        } catch (Throwable t) {
                            Logger.warn("SherpaTts", "load failed (" + modelDir + ", " + voice + ")", t);
                        }
                    }
                    engine.mainHandler.post(new BooleanResultTask(result, ok, 16));
                });
                return;
            }
            // {text, speakerId?, speed?}: false when no model is loaded or the text is blank.
            case "speak": {
                String text = (String) call.argument("text");
                OfflineTts tts = engine.tts;
                if (tts == null || TtsEngine.isBlank(text)) {
                    result.success(false);
                    return;
                }
                Integer speakerId = (Integer) call.argument("speakerId");
                Double speed = (Double) call.argument("speed");
                int generation = engine.generation.incrementAndGet();
                engine.executor.execute(new SpeakTask(engine, tts, text, speakerId != null ? speakerId : 0,
                        speed != null ? speed.floatValue() : 1f, generation, text.length(), result));
                return;
            }
            case "stop":
                new ActionRunnable(10, engine).run();
                result.success(true);
                return;
            case "release":
                new ActionRunnable(10, engine).run();
                engine.executor.execute(new ActionRunnable(8, engine));
                result.success(true);
                return;
            default:
                result.notImplemented();
        }
    }
//END
}
