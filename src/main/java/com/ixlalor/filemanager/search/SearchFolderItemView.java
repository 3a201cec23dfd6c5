package com.ixlalor.filemanager.search;

import android.content.Context;
import android.util.AttributeSet;

import com.ixlalor.filemanager.classification.FolderListItemView;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.monitor.ModeController;

/**
 * A folder row of the search results and history: the folder row of the lists, bound for a query.
 */
public class SearchFolderItemView extends FolderListItemView {

    public SearchFolderItemView(Context context) {
        super(context);
    }

    public SearchFolderItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The query the results were found with; the row shows the folder as the lists do. */
    public void bind(FileItem item, ModeController mode, String query) {
        super.bind(item, mode);
    }

    /** A recycled row stops loading for the item it showed before. */
    public void reset() {
        cancelTasks();
    }

    /** The older OPFile result and history lists bind a row by the file and the query alone. */
    public void bindView(OPFile file, String query) {
        bind(file.toFileItem(), new ModeController(), query);
    }

    public void stopAllLoadTask() {
        reset();
    }
}
