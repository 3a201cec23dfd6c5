/*
 * Contract for a touch-share handler. handleTouchEvent and isSupportedType declare checked
 * IOException, InterruptedException and ExecutionException, so callers must handle them.
 * resolveIntent returns a raw kotlin Pair.
 */
package com.oplus.filemanager.interfaze.touchshare;

import android.content.Intent;

import app.filelist.FileItem2;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import kotlin.Pair;

public interface TouchShareHandler {
    void dismiss();

    boolean handleTouchEvent(int type, List<FileItem2> files) throws IOException, InterruptedException, ExecutionException;

    boolean isSupportedType(int type) throws IOException, InterruptedException, ExecutionException;

    Pair resolveIntent(Intent intent);

    void setListener(Consumer<Boolean> consumer);

    void release();
}
