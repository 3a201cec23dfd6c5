/*
 * Contract between a file preview screen and its host. The host drives setup through initData,
 * initViews and restoreState, forwards menu, navigation, back, drag and file-change events, and
 * reads state such as the title, the selection count and whether the screen is empty. The screen
 * exposes its Fragment and file adapter and is given the FilePreviewCallbacks it reports back to.
 */
package com.velvatra.common.filepreview;

import android.os.Bundle;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.filelist2.FileActionCallback;

import com.coui.appcompat.toolbar.COUIToolbar;

import java.util.ArrayList;
import java.util.List;

public interface FilePreviewView {
    void initData();

    void initViews();

    void restoreState(Bundle whichPanel);

    boolean onMenuItemSelected(MenuItem item);

    void onCreateOptionsMenu(Menu menu, MenuInflater inflater);

    String getTitle();

    boolean pressBack();

    ArrayList getFileList();

    void setMenuVisible(boolean visible);

    void dismissDialogs();

    int getSelectedCount();

    boolean isSelectionMode();

    void onResumeLoadData();

    void onFilesChanged(int changeType, List files);

    /**
     * Unlike FilePreviewCallbacks.handleDrag, which may return null, this returns a plain boolean,
     * so every drag gets a definite answer.
     */
    boolean handleDrag(DragEvent event);

    void refreshView();

    void onReturn();

    boolean setEditable(boolean editable);

    void setupToolbar(COUIToolbar toolbar);

    boolean onNavigationItemSelected(MenuItem item);

    FileActionCallback getFileAdapter();

    void showLoading();

    void hideLoading();

    Fragment getFragment();

    FileActionCallback.FileOperationListener createActionModeCallback(FileActionCallback.SelectionProvider selectionProvider);

    boolean isEmpty2();

    /**
     * Whether the screen's empty view is showing; a screen without one never shows it.
     */
    default boolean isEmptyViewShown() {
        return false;
    }

    void navigateTo(String path);

    void setPreviewCallbacks(FilePreviewCallbacks callbacks);


    abstract class FilePreviewViewHelper {
        public static FileActionCallback getDefaultFileAdapter(FilePreviewView view) {
            // It ignores the view and returns null, so callers must handle a missing adapter.
            return null;
        }
    }

}
