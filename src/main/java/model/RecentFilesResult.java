package model;

import java.util.List;
import java.util.Map;

import app.filelist.FileItem2;

/** The recent files a query found, and each file's path mapped to its position in the list. */
public class RecentFilesResult {
    public final List<FileItem2> mEntities;
    public final Map<String, Integer> mIndexMap;

    public RecentFilesResult(List<FileItem2> entities, Map<String, Integer> indexMap) {
        mEntities = entities;
        mIndexMap = indexMap;
    }

    /** The same list as {@link #mEntities}. */
    public List<FileItem2> getFiles() {
        return mEntities;
    }
}
