package talbevo.cluster;

import java.io.DataOutputStream;
import java.io.IOException;

public interface GearboxListener {

    void write(final DataOutputStream out) throws IOException;

}
