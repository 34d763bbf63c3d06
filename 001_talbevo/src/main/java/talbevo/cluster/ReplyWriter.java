/*
 * Contract for writing a reply onto a DataOutputStream.
 */
package talbevo.cluster;

import java.io.DataOutputStream;
import java.io.IOException;

public interface ReplyWriter {

    void write(final DataOutputStream out) throws IOException;

}
