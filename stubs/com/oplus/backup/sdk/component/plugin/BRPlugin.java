package com.oplus.backup.sdk.component.plugin;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.BRPluginHandler;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host backup app's SDK (com.oplus.backup.sdk, not served): what a backup and a
 * restore plugin share, the host's calls through one run and the files the host opens for it.
 */
public abstract class BRPlugin {
    private Context context;
    /** Held so that an opened file stays open until its reader or writer closes it. */
    private final List<ParcelFileDescriptor> openedFiles = new ArrayList<>();

    public void onCreate(Context context, BRPluginHandler pluginHandler, BREngineConfig engineConfig) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract Bundle onPrepare(Bundle bundle);

    public abstract Bundle onPreview(Bundle bundle);

    public abstract void onPause(Bundle bundle);

    public abstract void onContinue(Bundle bundle);

    public abstract void onCancel(Bundle bundle);

    public abstract Bundle onDestroy(Bundle bundle);

    /** Opens the file at [path] for this plugin ([mode]: "w" creates it, "r" reads it); null when it can't be opened. */
    FileDescriptor openFile(String path, int mode) {
        File file = new File(path);
        if (mode != ParcelFileDescriptor.MODE_READ_ONLY) {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
        }
        try {
            ParcelFileDescriptor opened = ParcelFileDescriptor.open(file, mode);
            openedFiles.add(opened);
            return opened.getFileDescriptor();
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
