/*
 * Runs one request on a MessageChannel and returns a Response built by that channel's own builder.
 * A non-null reply becomes the body, a null reply becomes code 100, and a caught exception becomes
 * an error code chosen by its type. If the channel supplies no builder, the call throws instead.
 * Each result is logged before it is returned.
 */
package connection;

import android.os.Bundle;
import android.os.RemoteException;

import com.oplus.dmp.sdk.common.log.Logger;

import remote.message.MessageChannel;
import remote.message.Response;

public abstract class ConnectionExecutor {
    public static final String TAG = "Connections";

    public static Response execute(MessageChannel connection, String mark, Bundle bundle) {
        final Response.ResponseBuilder wrapper = connection.createBuilder();
        if (wrapper == null) {
            Logger.e(TAG, "execute failed: " + "must define the response wrapper");
            throw new UnsupportedOperationException("must define the response wrapper");
        }
        Response result;
        try {
            Object response = connection.sendRequest(mark, bundle);
            if (response == null) {
                //if the result is null, must define the code with 100.
                result = wrapper.withCode(100);
            } else {
                result = wrapper.withBody(response);
            }
        } catch (IllegalStateException e) {
            result = wrapper.withError(200, e);
        }  catch (RemoteException e) {
            result = wrapper.withError(300, e);
        } catch (Exception e) {
            result = wrapper.withError(360, e);
        }

        Logger.i(TAG, "connection over, result:" + result);
        return result;
    }
}
