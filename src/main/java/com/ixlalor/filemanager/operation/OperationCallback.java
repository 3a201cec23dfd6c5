package com.ixlalor.filemanager.operation;

public interface OperationCallback {
    public static final int NONE = 0;
    public static final int NOPATH = 1;
    public static final int PATH = 2;

    /**
     * Tells the listener which kind of operation has finished or been cancelled.
     */
    public static enum Operation {
        Copy, Crop, CropDoc, Rename, Delete, DeleteDoc, Unzip, Zip,
        Favorite, Unfavorite, CreateFolder, CreateDoc, AddSafe, MoveSafe, RenameSafe,
        CreateFile
    };

    /**
     * Call back function used to notice user the operation result
     */
    void showToast(int resource);

    /**
     * Call function when the operation is done.
     *
     * @param operation the operation
     */
    void onOperation(String path, Operation operation);

    /**
     * Called instead of onOperation after a cancel; path may be null when nothing was moved.
     */
    void onCancelOperation(String path, Operation operation);

}
