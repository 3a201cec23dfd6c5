/*
 * Kotlin-style extension that rejects a null FileItem and otherwise always reports it as not on
 * Google Drive.
 */
package com.ixlalor.filemanager.util;

import com.ixlalor.filemanager.item.FileItem;

public final class GoogleDriveKt {
    public static final boolean isGoogleDrive(FileItem $receiver) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull($receiver, "$this$isGoogleDrive");
        return false;
    }
}
