/*
 * Wraps a Cursor reply as a Response. Code and message come from the cursor's extras, and the
 * nested data bundle is set back onto the cursor as its extras. The factory closes cursors that
 * have no extras or no columns and returns a body-less response for them.
 */
package connection;

import android.database.Cursor;
import android.os.Bundle;

import remote.message.Response;

public class CursorResponse implements Response {
    public final Cursor cursor;
    public final String message;
    public final int code;

    /**
     * A missing code gives 100 and a missing message gives unknown. When cursor is null, the
     * extras alone supply the result.
     */
    public CursorResponse(Bundle extra, Cursor cursor) {
        if (cursor == null) {
            this.cursor = null;
            this.code = extra.getInt("code", 100);
            this.message = extra.getString("message", "unknown");
        } else {
            this.code = extra.getInt("code", 100);
            this.message = extra.getString("message", "unknown");
            this.cursor = cursor;
            // After this, getExtras returns the data bundle rather than the code and message.
            cursor.setExtras(extra.getBundle("data"));
        }
    }

    public CursorResponse(int code, String message) {
        this.message = message;
        this.code = code;
        this.cursor = null;
    }

    @Override
    public Cursor getBody() {
        return cursor;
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
                ", data:" + (cursor == null ? "null" : cursor.toString()) +
                '}';
    }

    public static class CursorResponseFactory implements ResponseBuilder {

        @Override
        public Response withBody(Object body) {
            return fromCursor((Cursor) body);
        }

        @Override
        public CursorResponse withCode(int code) {
            return new CursorResponse(code, "unknown");
        }

        @Override
        public CursorResponse withError(int error, Exception e) {
            return new CursorResponse(error, e.getMessage());
        }

        /**
         * The cursor is kept open only when it has both extras and at least one column. No extras
         * gives code 100; no columns gives the extras' own code and message.
         */
        public CursorResponse fromCursor(Cursor cursor) {
            if (cursor.getExtras() == null) {
                cursor.close();
                return withCode(100);
            }
            if (cursor.getColumnCount() == 0) {
                Bundle extras = cursor.getExtras();
                cursor.close();
                return new CursorResponse(extras, null);
            }
            return new CursorResponse(cursor.getExtras(), cursor);
        }
    }
}
