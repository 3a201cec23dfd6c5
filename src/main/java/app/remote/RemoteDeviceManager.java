package app.remote;

import android.content.Context;

import com.oplus.filemanager.interfaze.remotedevice.DownloadTransferCard;

import app.filelist.FileItem2;

import java.util.List;

/**
 * Builds, shows and updates DownloadTransferCard objects; stopCard, isAvailable and showCard each
 * take the Context they work in.
 */
public interface RemoteDeviceManager {
    void stopCard(Context context);
    DownloadTransferCard createCard(int taskId, int category, List fileItems);
    DownloadTransferCard createFailCard(String id, String deviceName);
    DownloadTransferCard createCompleteCard(String id, String deviceName);
    boolean isAvailable(Context context);
    void showCard(Context context, DownloadTransferCard card);
    FileItem2 getState();
    void updateCard(DownloadTransferCard card);

}
