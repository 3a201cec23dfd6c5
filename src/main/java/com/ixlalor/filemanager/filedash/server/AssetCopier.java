/*
 * Copies a tree of bundled app assets onto the file system, recursing through asset folders and
 * streaming each leaf file; copyWebAssets runs this for the "wfs" asset folder into
 * StorageUtil.dashDir and turns any IOException into a false result.
 */
package com.ixlalor.filemanager.filedash.server;

import android.content.Context;
import android.content.res.AssetManager;

import com.ixlalor.filemanager.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopier {
    private AssetManager assets;

    public AssetCopier(Context context) {
        assets = context.getAssets();
    }

    /**
     * An asset path that lists no children is copied as a file, so its parent directories are
     * created first; otherwise each child is copied recursively to the matching path under fsDir.
     */
    public void copyAssetDir(String assetDir, String fsDir) throws IOException {
        String[] res = assets.list(assetDir);
        if (res.length == 0) {
            File outFile = new File(fsDir);
            outFile.getParentFile().mkdirs();
            outFile.createNewFile();
            try (InputStream is = assets.open(assetDir);
                    OutputStream fo = new FileOutputStream(outFile)) {
                // Copies in 1 KB chunks until read returns -1, flushing each chunk as it is
                // written.
                byte[] buffer = new byte[1024];

                while(true) {
                    int bytes_read = is.read(buffer);
                    if (bytes_read == -1) {
                        break;
                    }

                    fo.write(buffer, 0, bytes_read);
                    fo.flush();
                }
            }
        } else {
            for(String resource : res) {
                copyAssetDir(assetDir + "/" + resource, fsDir + "/" + resource);
            }
        }

    }

    public boolean copyWebAssets() {
        try {
            this.copyAssetDir("wfs", StorageUtil.dashDir);
            return true;
        } catch (IOException exception) {
            exception.printStackTrace();
            return false;
        }
    }
}
