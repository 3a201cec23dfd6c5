/*
 * Pairs a file-manager FileItem, fixed at construction, with a checked flag that starts false.
 * That FileItem is the com.ixlalor.filemanager.item type, not app.clean.model.FileItem.
 */
package app.clean.model;

import com.ixlalor.filemanager.item.FileItem;

public class SourceSelection {

    private boolean checked;

    private final FileItem source;

    public SourceSelection(FileItem source) {
        checked = false;
        this.source = source;
    }

    public FileItem getSource() {
        return source;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }
}
