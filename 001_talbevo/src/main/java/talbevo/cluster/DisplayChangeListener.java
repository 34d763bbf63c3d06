package talbevo.cluster;

public final class DisplayChangeListener implements BackdropRelocateTask {
        @Override public void onSeed(byte[] s) {
            BodyworkRpc.setAesKey(s);
        }
    }
