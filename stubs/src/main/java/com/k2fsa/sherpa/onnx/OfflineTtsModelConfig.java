// Stand-in for sherpa-onnx's OfflineTtsModelConfig (see OfflineTts): the VITS model only.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsModelConfig {
    private OfflineTtsVitsModelConfig vits = new OfflineTtsVitsModelConfig();

    public OfflineTtsVitsModelConfig getVits() { return vits; }
}
