package com.oplus.backup.sdk.component.plugin;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;

/**
 * Stand-in for the host backup app's SDK (com.oplus.backup.sdk, not served): a plugin the host
 * hands a backup back to; each file it names is opened for reading.
 */
public abstract class RestorePlugin extends BRPlugin {
    public abstract void onRestore(Bundle bundle);

    public FileDescriptor getFileDescriptor(String path) {
        return openFile(path, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
