// Stand-in for sherpa-onnx's OfflineTtsVitsModelConfig (see OfflineTts): the model and tokens files.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsVitsModelConfig {
    private String model = "";
    private String tokens = "";

    public String getModel() { return model; }

    public void setModel(String model) { this.model = model; }

    public String getTokens() { return tokens; }

    public void setTokens(String tokens) { this.tokens = tokens; }
}
