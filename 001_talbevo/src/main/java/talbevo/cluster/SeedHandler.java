/*
 * Callback that receives a seed as raw bytes.
 */
package talbevo.cluster;

public interface SeedHandler {
        void onSeed(byte[] seed);
    }
