package com.ixlalor.filemanager.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.provider.FileManagerProvider;

/**
 * Ends a pick from the older OPFile lists: the picking screen returns the chosen file as a
 * readable content uri, as PickResultHelper does for FileItem.
 */
public class PickIntentUtil {

    public static void setResultIntent(Context context, OPFile file) {
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        Intent data = new Intent();
        data.setDataAndType(FileManagerProvider.getUriForPath(file.mPath), file.mMimeType);
        data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
