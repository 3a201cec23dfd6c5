package com.ixlalor.filemanager.search;

import android.content.Context;
import android.util.AttributeSet;

import com.ixlalor.filemanager.classification.FileListItemView;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.monitor.ModeController;

/**
 * A file row of the search results and history: the file row of the lists, bound for a query.
 */
public class SearchFileItemView extends FileListItemView {

    public SearchFileItemView(Context context) {
        super(context);
    }

    public SearchFileItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The query the results were found with; the row shows the file as the lists do. */
    public void bind(FileItem item, ModeController mode, String query) {
        super.bind(item, mode, true);
    }

    /** A recycled row stops loading for the item it showed before. */
    public void reset() {
        cancelTask();
    }

    /** The older OPFile result and history lists bind a row by the file and the query alone. */
    public void bindView(OPFile file, String query) {
        bind(file.toFileItem(), new ModeController(), query);
    }

    public void stopAllLoadTask() {
        reset();
    }
}
