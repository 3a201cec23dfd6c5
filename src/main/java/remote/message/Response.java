/*
 * A response carrying a message and an untyped body; the nested builder creates one from a code, a
 * body, or an error code with its exception.
 */
package remote.message;

public interface Response {
    String getMessage();

    Object getBody();

    interface ResponseBuilder {
        Response withCode(int code);

        Response withBody(Object body);

        Response withError(int code, Exception exception);
    }
}
