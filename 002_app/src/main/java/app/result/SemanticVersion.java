/*
 * Immutable major.minor.patch version with an optional pre-release label. Ordering goes through a
 * BigInteger held lazily per instance and produced by a thunk that receives this object. equals
 * and hashCode look only at the three numbers, so the label never affects equality or hashing.
 * toString joins the numbers with dots and adds a dash and the label when the label is not blank.
 */
package app.result;

import java.math.BigInteger;

import runtime.TaskTracer;

import functions.Thunk;

import lazy.LazyValue;

import stringutil.StringChecks;

public final class SemanticVersion implements Comparable {

    public static final SemanticVersion DEFAULT_VERSION;
    public final LazyValue bigVersion;
    public final int major;
    public final int minor;
    public final int patch;
    public final String preRelease;

    static {
        new SemanticVersion(0, 0, 0, "");
        DEFAULT_VERSION = new SemanticVersion(0, 1, 0, "");
        new SemanticVersion(1, 0, 0, "");
    }

    public SemanticVersion(int major, int minor, int patch, String preRelease) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.preRelease = preRelease;
        // The BigInteger is not built here; bigVersion is read only in compareTo, so each instance
        // pays for it only when it is compared.
        Thunk thunk = new Thunk(2, this);
        this.bigVersion = new LazyValue(thunk);
    }

    @Override
    public final int compareTo(Object obj) {
        SemanticVersion semanticVersion = (SemanticVersion) obj;
        TaskTracer.requireParameter("other", semanticVersion);
        Object obj2 = this.bigVersion.get();
        TaskTracer.requireValue("<get-bigInteger>(...)", obj2);
        BigInteger bigInteger = (BigInteger) obj2;
        Object obj3 = semanticVersion.bigVersion.get();
        TaskTracer.requireValue("<get-bigInteger>(...)", obj3);
        return bigInteger.compareTo((BigInteger) obj3);
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof SemanticVersion)) {
            return false;
        }
        SemanticVersion semanticVersion = (SemanticVersion) obj;
        return this.major == semanticVersion.major && this.minor == semanticVersion.minor && this.patch == semanticVersion.patch;
    }

    public final int hashCode() {
        // Starts from 17*31 = 527 and folds each part with multiplier 31. For 1.2.3: (527+1)*31 =
        // 16368, plus 2 gives 16370, times 31 gives 507470, plus 3 gives 507473.
        return ((527 + this.major) * 31 + this.minor) * 31 + this.patch;
    }

    @Override
    public final String toString() {
        String str;
        // A blank label adds no suffix. Label rc1 on 1.2.3 prints 1.2.3-rc1, and an empty label
        // prints 1.2.3.
        if (!StringChecks.isBlank(this.preRelease)) {
            str = "-" + this.preRelease;
        } else {
            str = "";
        }
        int major = this.major;
        int minor = this.minor;
        int patch = this.patch;
        StringBuilder sb = new StringBuilder();
        sb.append(major);
        sb.append(".");
        sb.append(minor);
        sb.append(".");
        sb.append(patch);
        sb.append(str);
        return sb.toString();
    }
}
