/*
 * A MatrixCursor that carries its own copy of a Bundle and returns it from getExtras; create
 * builds one with the single column "col".
 */
package cursor;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;

public class ExtrasCursor extends MatrixCursor {
    public static final String[] DEFAULT_COLUMNS = {"col"};
    public Bundle extras;

    public ExtrasCursor(String[] columnNames, Bundle bundle) {
        super(columnNames);
        // A copy is stored, so later changes to the caller's Bundle do not show through.
        this.extras = new Bundle(bundle);
    }

    public static ExtrasCursor create(Bundle bundle) {
        return new ExtrasCursor(DEFAULT_COLUMNS, bundle);
    }

    public static Bundle getCursorExtras(Cursor cursor) {
        if (cursor == null) {
            // A null cursor yields null instead of a call on it.
            return null;
        }
        return cursor.getExtras();
    }

    @Override
    public Bundle getExtras() {
        return this.extras;
    }
}
