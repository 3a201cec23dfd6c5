package com.ixlalor.filemanager.operation;

/**
 * Receives the start and completion of file operations. destinationDir may be an empty string, as
 * RenameSafeFolderTask passes "".
 */
public interface OperationListener {
    void showMessageResId(int messageResId);

    void onOperationDone(String destinationDir, OperationType type);

    void onOperationStart(String destinationDir, OperationType type);

    /** A cancelled operation ends like a finished one: the screens refresh what it changed so far. */
    default void onOperationCancelled(String name, OperationType type) {
        onOperationDone(name, type);
    }

    enum OperationType {
        Copy,
        Crop,
        CropDoc,
        Rename,
        Delete,
        DeleteDoc,
        Unzip,
        Zip,
        Favorite,
        Unfavorite,
        CreateFolder,
        CreateDoc,
        AddSafe,
        MoveSafe,
        RenameSafe,
        CreateFile,
        NewSafeFolder,
        MoveSafeFolder,
        UploadCloud
    }
}
