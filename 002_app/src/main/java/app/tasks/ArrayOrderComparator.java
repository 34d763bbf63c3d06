/*
 * Sorts values in one of two ways chosen by mode: mode 0 compares byte arrays, and any other mode
 * compares ModelNode objects by their order field.
 */
package app.tasks;

import app.vision.ModelNode;

import java.util.Comparator;

public final class ArrayOrderComparator implements Comparator {
    public final int mode;

    public ArrayOrderComparator(int i) {
        this.mode = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object left, Object right) {
        switch (this.mode) {
            case 0:
                byte[] bytes = (byte[]) left;
                byte[] otherBytes = (byte[]) right;
                // Shorter arrays sort first whatever their content, so {9} comes before {1,2};
                // only arrays of equal length reach the byte-by-byte scan, where bytes compare as
                // signed values.
                if (bytes.length != otherBytes.length) {
                    return bytes.length - otherBytes.length;
                }
                for (int i = 0; i < bytes.length; i++) {
                    byte b = bytes[i];
                    byte b2 = otherBytes[i];
                    if (b != b2) {
                        return b - b2;
                    }
                }
                return 0;
            default:
                return Integer.compare(((ModelNode) left).order, ((ModelNode) right).order);
        }
    }
}
