/*
 * Builds a four-column MatrixCursor from the file list cached in SafeFileUtils. Each entry with a
 * non-empty absolute path becomes a row holding an id, its view type, its view-type number and the
 * path. A missing or empty cache gives null.
 */
package com.oplus.filemanager.provider;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import com.velvatra.common.helper.FileWrapper;
import com.velvatra.common.utils.FileManagerLog;
import com.velvatra.common.utils.SafeFileUtils;

import java.util.ArrayList;

public abstract class SelectedDataCursor {

    public static final Cursor buildSelectedDataCursor() {
        ArrayList<FileWrapper> arrayListCacheSafe = SafeFileUtils.getCache();
        if (arrayListCacheSafe == null || arrayListCacheSafe.size() < 1) {
            FileManagerLog.errorWithTag("FileDataHelper", "packetAllSelectedData file date is empty !");
            return null;
        }
        MatrixCursor matrixCursor = new MatrixCursor(
                new String[]{"col_select_id",
                "col_select_view_type",
                "col_select_view_num",
                "col_select_path"});
        // Entries that are null or have no path are skipped; if all of them are skipped, an empty
        // cursor is returned rather than null.
        int iSize = arrayListCacheSafe.size();
        for (int i = 0; i < iSize; i++) {
            FileWrapper fileWrapper = arrayListCacheSafe.get(i);
            if (fileWrapper != null) {
                String absolutePath = fileWrapper.getAbsolutePath();
                if (!TextUtils.isEmpty(absolutePath)) {
                    // The id is the 1-based cache index, not the row number, so skipped entries
                    // leave gaps: the cache [a, null, c] yields ids 1 and 3.
                    matrixCursor.addRow(new Object[]{
                            Integer.valueOf(i + 1),
                            Byte.valueOf(fileWrapper.getViewType()),
                            Integer.valueOf(fileWrapper.getViewTypeNum()),
                            absolutePath});
                }
            }
        }
        return matrixCursor;
    }
}
