package app.clean.model;

import com.ixlalor.filemanager.model.FileEntry;

/**
 * Wraps a fixed source. Only the checked flag changes, and it starts unchecked.
 */
public class SourceSelection {

    private boolean checked;

    private final FileEntry source;

    public SourceSelection(FileEntry source) {
        checked = false;
        this.source = source;
    }

    public FileEntry getSource() {
        return source;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }
}
