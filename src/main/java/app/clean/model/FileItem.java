/*
 * Wraps a File as a list row of view type 16, with a checked flag that starts false and is changed
 * only through setChecked.
 */
package app.clean.model;

import java.io.File;

public class FileItem implements ListItem {

    private boolean checked;

    private File file;

    public FileItem(File file){
        this.file = file;
        this.checked = false;
    }

    @Override
    public int getViewType() {
        return 16;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public File getFile() {
        return file;
    }

    public boolean isChecked() {
        return checked;
    }
}
