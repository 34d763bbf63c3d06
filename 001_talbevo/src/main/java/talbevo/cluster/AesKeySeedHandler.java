/*
 * Seed callback that passes each seed straight to BodyworkRpc.setAesKey.
 */
package talbevo.cluster;

public final class AesKeySeedHandler implements SeedHandler {
        @Override public void onSeed(byte[] seed) {
            BodyworkRpc.setAesKey(seed);
        }
    }
