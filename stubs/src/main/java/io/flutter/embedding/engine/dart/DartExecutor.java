// Stand-in for Flutter's DartExecutor: holds the engine's messenger; no Dart VM runs here.
package io.flutter.embedding.engine.dart;

import dart.EntryPoint;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.List;

public final class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();
    public EntryPoint entrypoint;

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    /** Records the entry point; the Dart side is played by the messenger's host. */
    public void executeEntrypoint(EntryPoint entrypoint, List<String> args) {
        this.entrypoint = entrypoint;
    }
}
