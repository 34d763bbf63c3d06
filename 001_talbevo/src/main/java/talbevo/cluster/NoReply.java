/*
 * A reply that leaves the output stream untouched.
 */
package talbevo.cluster;

import java.io.DataOutputStream;

public final class NoReply implements ReplyWriter {

    @Override
    public void write(final DataOutputStream out) {

    }

}
