// Stand-in for Flutter's DartExecutor: holds the engine's messenger (field i); no Dart VM runs here.
package io.flutter.embedding.engine.dart;

import dart.EntryPoint;
import g1.r_2;

import java.util.List;

public final class DartExecutor {
    public final r_2 i = new r_2();
    public EntryPoint entrypoint;

    /** Records the entry point; the Dart side is played by the messenger's host. */
    public void executeEntrypoint(EntryPoint entrypoint, List<String> args) {
        this.entrypoint = entrypoint;
    }
}
