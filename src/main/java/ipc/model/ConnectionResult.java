/*
 * Holds a status code and an optional PendingIntent, and the one-argument constructor leaves the
 * intent null. toString shows only the status, as the string StatusCodes gives for the code, and
 * leaves out the intent.
 */
package ipc.model;

import android.app.PendingIntent;

import status.StatusCodes;
import com.google.common.base.MoreObjects;

public class ConnectionResult {
    public PendingIntent pendingIntent;
    public int statusCode;

    public ConnectionResult(int code) {
        this(code, null);
    }

    public ConnectionResult(int code, PendingIntent pendingIntent2) {
        this.statusCode = code;
        this.pendingIntent = pendingIntent2;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("statusCode", StatusCodes.getStatusString(this.statusCode)).toString();
    }
}
