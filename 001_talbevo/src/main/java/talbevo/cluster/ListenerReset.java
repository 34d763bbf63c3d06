package talbevo.cluster;

import java.io.DataOutputStream;

public final class ListenerReset implements GearboxListener {

    @Override
    public void write(final DataOutputStream out) {

    }

}
