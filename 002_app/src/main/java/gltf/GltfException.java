package gltf;

/** A failed check while loading the app's bundled data; code tells the failing stage apart. */
public final class GltfException extends RuntimeException {
    public final int code;

    public GltfException(String message, int code) {
        super(message);
        this.code = code;
    }
}
