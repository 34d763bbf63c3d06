// Stand-in for sherpa-onnx's OfflineTtsConfig (see OfflineTts): the model part only.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsConfig {
    private OfflineTtsModelConfig model = new OfflineTtsModelConfig();

    public OfflineTtsModelConfig getModel() { return model; }
}
