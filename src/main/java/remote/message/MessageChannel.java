/*
 * Contract that sends a Bundle event under an id, may throw RemoteException, and supplies response
 * builders.
 */
package remote.message;

import android.os.Bundle;
import android.os.RemoteException;

public interface MessageChannel {
    Response.ResponseBuilder createBuilder();
    Object sendRequest(String eventId, Bundle event) throws RemoteException;
}
