package model;

import java.util.ArrayList;
import java.util.List;

import app.filelist.FileItem2;

/** One day group of the recent files list: its date header and its files. */
public class RecentFileGroup extends FileItem2 {
    private DateText dateText;
    private List<FileItem2> files = new ArrayList<>();

    public DateText getDateText() {
        return dateText;
    }

    public void setDateText(DateText dateText) {
        this.dateText = dateText;
    }

    public List<FileItem2> getFiles() {
        return files;
    }

    public void setFiles(List<FileItem2> files) {
        this.files = files;
    }

    /** The same list as {@link #getFiles()}. */
    public List<FileItem2> getItems() {
        return files;
    }

    /** The same list as {@link #getFiles()}. */
    public List<FileItem2> getFileList() {
        return files;
    }

    public boolean isEmpty() {
        return files == null || files.isEmpty();
    }
}
