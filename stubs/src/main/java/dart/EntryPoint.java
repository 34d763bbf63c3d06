// Stand-in for Flutter's DartExecutor.DartEntrypoint: bundle path, library and function to run.
package dart;

public final class EntryPoint {
    public final String pathToBundle;
    public final String library;
    public final String function;

    public EntryPoint(String pathToBundle, String library, String function) {
        this.pathToBundle = pathToBundle;
        this.library = library;
        this.function = function;
    }
}
