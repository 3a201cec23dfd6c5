/*
 * Turns the chosen FileItem into a content uri through the program's provider, grants the caller
 * read access, sets it as the OK result and closes the picking activity.
 */
package com.ixlalor.filemanager.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.provider.FileManagerProvider;

/**
 * Ends a pick: the picking screen returns the chosen file as a readable content uri.
 */
public class PickResultHelper {

    public static void setResultAndFinish(Context context, FileItem item) {
        // Without an activity there is no result to set, so the pick stays open.
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        Intent data = new Intent();
        // setDataAndType keeps both values; setting the data alone would clear the type.
        data.setDataAndType(FileManagerProvider.getUriForFile(item), item.mimeType);
        data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
