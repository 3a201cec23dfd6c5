/*
 * Base for message channels that keep their transport path and send execute and executeForBody
 * through ConnectionExecutor, which turns the raw reply into a Response.
 */
package connection;

import android.os.Bundle;

import remote.message.MessageChannel;
import remote.message.PathInfo;
import remote.message.Response;

public abstract class AbstractConnection implements MessageChannel {
    public final PathInfo transport;

    public AbstractConnection(PathInfo transport) {
        this.transport = transport;
    }

    public PathInfo getTransport() {
        return transport;
    }

    /**
     * Only the body is kept, so the code and message are dropped; with the shown response types, a
     * reply built from a code or an error has a null body.
     */
    public final Object executeForBody(String mark, Bundle bundle) {
        return execute(mark, bundle).getBody();
    }

    public final Response execute(String mark, Bundle bundle) {
        return ConnectionExecutor.execute(this, mark, bundle);
    }
}
