package remote;

import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.velvatra.common.MyApplication;

import connection.AbstractConnection;
import connection.BundleResponse;
import remote.message.PathInfo;
import remote.message.Response;

/**
 * A channel to a remote service's content provider: each request is a provider call on
 * content://authority/name, its event id as the method, and the reply Bundle is the body.
 */
public class RemoteConnection extends AbstractConnection {

    public RemoteConnection(String authority, String name) {
        super(new PathInfo() {
            @Override
            public String getPath() {
                return "content://" + authority + "/" + name;
            }

            @Override
            public String getName() {
                return name;
            }
        });
    }

    @Override
    public Response.ResponseBuilder createBuilder() {
        return new BundleResponse.BundleResponseFactory();
    }

    @Override
    public Object sendRequest(String eventId, Bundle event) throws RemoteException {
        return MyApplication.getContext().getContentResolver()
                .call(Uri.parse(transport.getPath()), eventId, null, event);
    }
}
