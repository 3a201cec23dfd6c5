/*
 * Wraps a reply Bundle as a Response by reading its code, message and nested data bundle. Its
 * nested factory is the builder ConnectionExecutor uses to make one from a body, a bare code or an
 * exception.
 */
package connection;

import android.os.Bundle;

import remote.message.Response;

public class BundleResponse implements Response {

    public final String message;
    public final int code;
    public final Bundle data;

    /**
     * A missing code gives 0 and a missing message gives success; a missing data entry leaves
     * getBody returning null.
     */
    public BundleResponse(Bundle response) {
        this.code = response.getInt("code", 0);
        this.message = response.getString("message", "success");
        this.data = response.getBundle("data");
    }

    public BundleResponse(int code, String message) {
        this.message = message;
        this.code = code;
        this.data = null;
    }

    @Override
    public Bundle getBody() {
        return data;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ':' + '{' +
                "code:" + code +
                ", message:" + message +
                ", data:" + (data == null ? "null" : data.toString()) +
                '}';
    }

    public static class BundleResponseFactory implements ResponseBuilder {

        @Override
        public Response withBody(Object body) {
            // A body that is not a Bundle throws ClassCastException here; ConnectionExecutor calls
            // this inside its try block, so that becomes error 360.
            return fromBundle((Bundle) body);
        }

        @Override
        public BundleResponse withCode(int code) {
            return new BundleResponse(code, "unknown");
        }

        @Override
        public BundleResponse withError(int error, Exception e) {
            // If the exception has no message, the response message is null.
            return new BundleResponse(error, e.getMessage());
        }

        public BundleResponse fromBundle(Bundle response) {
            return new BundleResponse(response);
        }
    }
}
