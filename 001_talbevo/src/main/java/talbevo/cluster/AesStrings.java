package talbevo.cluster;

import android.content.Context;
import android.content.ContextWrapper;

/** The daemon's Context, and the Context handed to each car device's getInstance. */
public final class AesStrings extends ContextWrapper {
    public AesStrings(Context base) { super(base); }

    public static AesStrings create(Context context) {
        return new AesStrings(context);
    }
}
