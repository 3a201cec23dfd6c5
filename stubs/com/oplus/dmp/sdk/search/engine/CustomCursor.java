// Stand-in for the index and search (DMP) SDK's result cursor (outside code, not served by a
// registry): the rows the index service returns for a search.
package com.oplus.dmp.sdk.search.engine;

import android.database.Cursor;
import android.database.CursorWrapper;

public class CustomCursor extends CursorWrapper {
    public CustomCursor(Cursor cursor) {
        super(cursor);
    }
}
