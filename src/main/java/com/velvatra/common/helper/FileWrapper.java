/*
 * Extends java.io.File with a file type that is worked out once at construction, plus display
 * data: a label, a view type byte and number, an orientation and a root-storage flag. Each
 * constructor classifies its path, giving 2 for a directory and otherwise the FileTypeHelper
 * result. The listing methods and the file-returning overrides build new FileWrappers from paths,
 * so each child is classified as it is listed, but those new objects carry none of the display
 * data.
 */
package com.velvatra.common.helper;

import com.velvatra.common.utils.FileManagerLog;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

@SuppressWarnings("all")
public class FileWrapper extends File {
    public static final byte TYPE_FILE_LIST_HEADER = 101;
    public static final byte TYPE_RELATED_FILE = 102;
    public static final byte TYPE_LABLE_FILE = 103;
    public static final byte TYPE_AD_VIEW = 104;

    /**
     * Only the orientation constructor sets this; every other constructor leaves it at 0.
     */
    private int mOrientation;
    /**
     * The value reflects the disk at construction time and is never refreshed, so a path that is
     * later created, deleted or changed keeps its old type.
     */
    private int mType;
    private int mLable;
    private boolean mRootStoragePath = false;
    private byte mViewType;
    private int mViewTypeNum;

    public FileWrapper(String dirPath, int label, byte viewType, int viewTypeNum) {
        super(dirPath);
        mLable = label;
        mViewType = viewType;
        mViewTypeNum = viewTypeNum;
        innerGetType();
    }

    public FileWrapper(String dirPath, byte viewType, int viewTypeNum) {
        super(dirPath);
        mViewType = viewType;
        mViewTypeNum = viewTypeNum;
        innerGetType();
    }

    public FileWrapper(int orientation, String dirPath) {
        super(dirPath);
        mOrientation = orientation;
        innerGetType();
    }

    public FileWrapper(File dir) {
        // This goes through getAbsolutePath, so a relative File is resolved against the working
        // directory before it is wrapped.
        this(dir.getAbsolutePath());
    }

    public FileWrapper(String dirPath) {
        super(dirPath);
        innerGetType();
    }

    private void innerGetType() {
        // A path that does not exist is not a directory, so FileTypeHelper classifies it from the
        // path alone.
        if (isDirectory()) {
            mType = 2;
        } else {
            mType = FileTypeHelper.INSTANCE.getFileType(getAbsolutePath());
        }
    }

    public FileWrapper(String dirPath, int type) {
        super(dirPath);
        innerGetType(type);
    }

    private void innerGetType(int type) {
        // Types 1 to 4 skip the directory check and go straight to FileTypeHelper, 16 becomes 64
        // without touching the disk, and any other value behaves like innerGetType(); for example,
        // a directory passed with type 3 gets 2 only if FileTypeHelper returns 2.
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
                mType = FileTypeHelper.INSTANCE.getFileType(getAbsolutePath());
                break;
            case 16:
                mType = 64;
                break;
            default:
                if (isDirectory()) {
                    mType = 2;
                } else {
                    mType = FileTypeHelper.INSTANCE.getFileType(getAbsolutePath());
                }
        }
    }

    public FileWrapper(File parent, String name) {
        super(parent, name);
        innerGetType();
    }

    public FileWrapper(String parent, String name) {
        super(parent, name);
        innerGetType();
    }

    public ArrayList<FileWrapper> listArrayFiles(boolean hidden) {
        String[] list = list();
        // list() yields null when the path is not a directory or on an I/O error, and that null
        // reaches the caller in place of an empty list.
        if (list == null) {
            FileManagerLog.verboseWithTag("FileWrapper", "file system can not fetch data");
            return null;
        }
        int count = list.length;
        ArrayList<FileWrapper> v = new ArrayList<FileWrapper>(count);
        for (int i = 0; i < count; i++) {
            // When hidden is true, names starting with a dot are dropped; when it is false, every
            // entry is kept.
            if (hidden && list[i].startsWith(".")) { // skip
                continue;
            }
            v.add(new FileWrapper(this, list[i]));
        }
        return v;
    }

    public ArrayList<FileWrapper> listArrayFolder(boolean onlyDir) {
        String[] list = list();
        if (list == null) {
            FileManagerLog.verboseWithTag("FileWrapper", "file system can not fetch data");
            return null;
        }
        int count = list.length;
        ArrayList<FileWrapper> v = new ArrayList<FileWrapper>(count);
        for (int i = 0; i < count; i++) {
            // With onlyDir set, dot-prefixed names and regular files are skipped, while entries
            // that are neither file nor directory, such as broken links, are kept; without it,
            // every entry is returned.
            if (onlyDir) {
                // This temporary wrapper exists only for the isFile check, so each kept entry is
                // classified twice.
                File file = new FileWrapper(this, list[i]);
                if (list[i].startsWith(".") || file.isFile()) { // skip
                    continue;
                }
            }
            v.add(new FileWrapper(this, list[i]));
        }
        return v;
    }

    @Override
    public FileWrapper[] listFiles(FilenameFilter filter) {
        String names[] = list();
        if (names == null) {
            return null;
        }
        ArrayList<FileWrapper> v = new ArrayList<FileWrapper>();
        for (int i = 0; i < names.length; i++) {
            // A null filter accepts everything; the filter sees only the parent and the name, so
            // rejected entries are never wrapped or classified.
            if ((filter == null) || filter.accept(this, names[i])) {
                v.add(new FileWrapper(this, names[i]));
            }
        }
        return v.toArray(new FileWrapper[v.size()]);
    }

    @Override
    public FileWrapper[] listFiles() {
        String[] ss = list();
        if (ss == null) {
            return null;
        }
        int n = ss.length;
        FileWrapper[] fs = new FileWrapper[n];
        for (int i = 0; i < n; i++) {
            fs[i] = new FileWrapper(this, ss[i]);
        }
        return fs;
    }

    @Override
    public FileWrapper getAbsoluteFile() {
        // Returns a fresh wrapper built from the path, so label, view type, orientation and root
        // flag fall back to their defaults, as they also do in getCanonicalFile and getParentFile.
        return new FileWrapper(this.getAbsolutePath());
    }

    @Override
    public FileWrapper getCanonicalFile() throws IOException {
        return new FileWrapper(this.getCanonicalPath());
    }

    @Override
    public FileWrapper[] listFiles(FileFilter filter) {
        String ss[] = list();
        if (ss == null) {
            return null;
        }
        ArrayList<FileWrapper> v = new ArrayList<FileWrapper>();
        for (int i = 0; i < ss.length; i++) {
            FileWrapper f = new FileWrapper(this, ss[i]);
            // Here each entry is wrapped before filtering, so the filter can use getType, but
            // every rejected entry still costs a classification.
            if ((filter == null) || filter.accept(f)) {
                v.add(f);
            }
        }
        return v.toArray(new FileWrapper[v.size()]);
    }

    public byte getViewType() {
        return mViewType;
    }

    public void setmViewType(byte viewType) {
        mViewType = viewType;
    }

    public int getViewTypeNum() {
        return mViewTypeNum;
    }

    public void setmViewTypeNum(int viewTypeNum) {
        mViewTypeNum = viewTypeNum;
    }

    public int getLable() {
        return mLable;
    }

    public void setmLable(int lable) {
        mLable = lable;
    }

    public boolean getRootStorageFlag() {
        return mRootStoragePath;
    }

    public void setRootStorageFlag(boolean mRootStorageFlag) {
        this.mRootStoragePath = mRootStorageFlag;
    }

    public int getType() {
        return mType;
    }

    public long getCShot() {
        return 0;
    }

    public int getId() {
        return 0;
    }

    public long getDateTaken() {
        return 0;
    }

    @Override
    public FileWrapper getParentFile() {
        String p = this.getParent();
        // A root path or a single-name relative path has no parent, which gives null.
        if (p == null) {
            return null;
        }
        return new FileWrapper(p);
    }

    public String getBaseNameWithExt() {
        // Takes the last segment of the absolute path; for example, /storage/Docs/a.txt gives
        // a.txt.
        return FilenameUtils.getName(getAbsolutePath());
    }

    public int getOrientation() {
        return mOrientation;
    }
}
