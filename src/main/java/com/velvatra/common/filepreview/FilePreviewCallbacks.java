package com.velvatra.common.filepreview;

import android.view.DragEvent;
import android.view.Menu;

import androidx.lifecycle.MutableLiveData;

import app.filelist.FileItem2;

import java.util.List;

/**
 * Callbacks from a preview view to its host. They cover selection state, menu updates and item
 * clicks.
 */
public interface FilePreviewCallbacks {

    boolean isSelectMode();

    void updateMenu(Menu menu);

    void clearSelection();

    void refresh();

    boolean onFilesSelected(List<FileItem2> filesLoad);

    boolean isEditing();

    boolean handleItemClick(FileItem2 item, MutableLiveData<FileItem2> lifecycleOwner);

    /** A drag over the host; null when the preview side doesn't take it. */
    Boolean handleDrag(DragEvent event);

    /** Tells the list page that its files changed. */
    void notifyListFragment();

    /**
     * Whether the list page is embedded in the host's layout, which already places it below the
     * status bar. The host (PreviewCombineFragment) holds its list page as a child fragment.
     */
    default boolean isEmbedded() {
        return true;
    }

}
