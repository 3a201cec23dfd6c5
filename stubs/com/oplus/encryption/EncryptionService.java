/* Stand-in for the private safe app's encryption service (com.oplus.encryption, action com.oplus.encryption.EncyptionService), an outside app that can't be had: files handed to it are moved into a folder of its own. */
package com.oplus.encryption;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;

import com.coloros.encryption.CallbackInterface;
import com.coloros.encryption.EncyptionInterface;
import com.coloros.encryption.FileMatchInfo;
import com.coloros.encryption.IEncryptProgressListener;

import java.io.File;
import java.util.List;

/** The safe's service: encryptFiles moves each file into files/encryption, reports progress and completes with error 0. */
public class EncryptionService extends Service {

    private volatile boolean enabled = true;
    private volatile boolean encrypting;

    private final EncyptionInterface.Stub binder = new EncyptionInterface.Stub() {
        @Override
        public int encryptFiles(List paths, int[] ids, boolean customDir, IEncryptProgressListener listener) throws RemoteException {
            encrypting = true;
            File safe = new File(getFilesDir(), "encryption");
            safe.mkdirs();
            if (listener != null) listener.onStart();
            int failed = 0;
            for (int i = 0; i < paths.size(); i++) {
                File file = new File((String) paths.get(i));
                if (!file.renameTo(new File(safe, file.getName()))) failed++;
                if (listener != null) listener.onProgress((i + 1) * 100 / paths.size());
            }
            encrypting = false;
            if (listener != null) listener.onComplete(0, failed);
            return 0;
        }

        @Override
        public void setEncryptionEnabled(boolean on) {
            enabled = on;
        }

        @Override
        public boolean isEncrypting() {
            return encrypting;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public void registerCallback(CallbackInterface callbacks) {
        }

        @Override
        public int prepareEncryption(String target, int flag, boolean isCustomDir) {
            return 0;
        }

        @Override
        public int startEncryption(String sourcePath, String target, String path, String name, String desPath,
                int maxNameLen, String mimeType, boolean customDir) {
            return 0;
        }

        @Override
        public void deleteFile(String filePath) {
        }

        @Override
        public String getFileMd5(String filePath) {
            return null;
        }

        @Override
        public Bitmap loadThumbnail(String path, String mimeType) {
            return null;
        }

        @Override
        public void notifyError(int err, String path) {
        }

        @Override
        public FileMatchInfo queryMatch(String path, long lastModify, long fileLength, String mimeType, String gid) {
            return null;
        }

        @Override
        public Bitmap createThumbnail(String path, int w, int h, int flags) {
            return null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
