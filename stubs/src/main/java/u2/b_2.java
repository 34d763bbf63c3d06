// Stand-in for Flutter's GeneratedPluginRegister (R8 static-merged u2.b_2): the app bundles no Flutter plugins here.
package u2;

public final class b_2 {
    private b_2() {}

    /** registerGeneratedPlugins. */
    public static void F(h1.c_2 engine) {
    }
}
