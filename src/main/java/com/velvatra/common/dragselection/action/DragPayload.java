package com.velvatra.common.dragselection.action;

import android.net.Uri;

import java.util.ArrayList;

/**
 * What a drop carries, as the file operations take it: the clip's URIs, texts and HTML, the
 * folder and file paths, and, once URIs have been resolved (DragDataUtils.buildPayload), the
 * paths they resolved to: media files, files of other apps' providers and paths that can't be
 * taken (Android/data). Resolved paths are also in the file paths; URIs that did not resolve stay
 * in the URIs.
 */
public class DragPayload {
    public final ArrayList<Uri> uriList = new ArrayList<>();
    private final ArrayList<String> textList = new ArrayList<>();
    private final ArrayList<CharSequence> htmlList = new ArrayList<>();
    private final ArrayList<String> folderPathList = new ArrayList<>();
    private final ArrayList<String> filePathList = new ArrayList<>();
    private final ArrayList<String> otherPathList = new ArrayList<>();
    private final ArrayList<String> mediaFiles = new ArrayList<>();
    private final ArrayList<String> privateFiles = new ArrayList<>();
    private final ArrayList<String> unsupportedFiles = new ArrayList<>();
    private boolean macDownload;
    private boolean needSkipDialog;

    public ArrayList<Uri> uriList() {
        return uriList;
    }

    public ArrayList<Uri> getUris() {
        return uriList;
    }

    public ArrayList<String> textList() {
        return textList;
    }

    public ArrayList<CharSequence> htmlList() {
        return htmlList;
    }

    public ArrayList<String> folderPathList() {
        return folderPathList;
    }

    public ArrayList<String> getFolderPaths() {
        return folderPathList;
    }

    public ArrayList<String> filePathList() {
        return filePathList;
    }

    public ArrayList<String> getFilePaths() {
        return filePathList;
    }

    public ArrayList<String> otherPathList() {
        return otherPathList;
    }

    public ArrayList<String> getMediaFiles() {
        return mediaFiles;
    }

    public ArrayList<String> getPrivateFiles() {
        return privateFiles;
    }

    public ArrayList<String> getUnsupportedFiles() {
        return unsupportedFiles;
    }

    /** Set when the files come from a Mac and are downloaded before the operation. */
    public boolean getMacDownload() {
        return macDownload;
    }

    public void setMacDownload(boolean macDownload) {
        this.macDownload = macDownload;
    }

    /** Whether the operation asks before skipping the files it can't take. */
    public boolean needSkipDialog() {
        return needSkipDialog;
    }

    public void setNeedSkipDialog(boolean needSkipDialog) {
        this.needSkipDialog = needSkipDialog;
    }

    /**
     * A drop that brings no file, only text or HTML: it can only be saved into new files (shared),
     * not moved.
     */
    public boolean isShare() {
        return uriList.isEmpty() && folderPathList.isEmpty() && filePathList.isEmpty()
                && (!textList.isEmpty() || !htmlList.isEmpty());
    }

    /** Nothing in the drop is a file or a folder. */
    public boolean isNotSupported() {
        return uriList.isEmpty() && folderPathList.isEmpty() && filePathList.isEmpty();
    }

    @Override
    public String toString() {
        return "DragPayload(uris=" + uriList.size() + ", texts=" + textList.size() + ", htmls="
                + htmlList.size() + ", folders=" + folderPathList.size() + ", files="
                + filePathList.size() + ", media=" + mediaFiles.size() + ", private="
                + privateFiles.size() + ", unsupported=" + unsupportedFiles.size() + ")";
    }
}
