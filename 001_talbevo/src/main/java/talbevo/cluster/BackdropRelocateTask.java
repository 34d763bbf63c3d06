package talbevo.cluster;

public interface BackdropRelocateTask {
        void onSeed(byte[] seed);
    }
