/*
 * Logging helpers on the Filemanager tag, all at error level except printAppLog, which logs at
 * info; tempLog dumps one file plus the names and folder flags of a list.
 */
package com.ixlalor.filemanager.utils;

import android.util.Log;

import com.ixlalor.filemanager.model.OPFile;

import java.util.ArrayList;
import java.util.Iterator;

public class LogUtil {
    private static final String TAG = "Filemanager";

    public static void printStackTrace(int stackCount) {
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        // Starts at stack index 3, numbers the printed frames from 1, and prints at most
        // stackCount of them; e.g. stackCount 2 prints entries 3 and 4 as "1:" and "2:".
        for (int i = 3; i < sts.length && i < stackCount + 3; i++) {
            Log.e(TAG, (i - 2) + ": " + sts[i]);
        }
    }

    public static void printLog(String log) {
        Log.e(TAG, log);
    }

    public static void printAppLog(String log) {
        Log.i(TAG, log);
    }

    public static void log(String log) {
        Log.e(TAG, log);
    }

    public static void tempLog(String where, OPFile file, ArrayList<OPFile> adapterList) {
        printLog(where + ", file.mName = " + file.mName + ", file.isFolder = " + file.isFolder());
        StringBuilder content = new StringBuilder("Array: {");
        Iterator it = adapterList.iterator();
        while (it.hasNext()) {
            OPFile opFile = (OPFile) it.next();
            content.append("[" + opFile.mName + ", " + opFile.isFolder() + "], ");
        }
        // Removes the trailing ", " after the last element; an empty list prints "Array: {}".
        if (adapterList.size() != 0) {
            content.delete(content.length() - 2, content.length());
        }
        content.append("}");
        printLog(content.toString());
    }
}
