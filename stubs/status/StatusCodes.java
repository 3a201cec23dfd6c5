// Stand-in for the capability service SDK's table of status codes (outside code, not served by a
// registry). Its table of status names can't be had: a code is named generically by its number.
package status;

public final class StatusCodes {
    private StatusCodes() {
    }

    public static String getStatusString(int statusCode) {
        return "status code: " + statusCode;
    }
}
