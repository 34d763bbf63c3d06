package app.vision;

/** What one camera gave the pano probe: no usable frame, a narrow frame, or a panorama frame. */
public enum ProbeResult {
    NOTHING,
    HAS_DATA,
    PANO
}
