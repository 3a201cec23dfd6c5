package remotedevice;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import remote.device2.RemoteDeviceInfo;
import remote.device2.TransferTask;

/**
 * Part of the stand-in for the remote-device SDK: the manager of connected devices, as the
 * program asks it (an implementation is registered with Koin).
 */
public interface DeviceManager {
    void initialize(Context context);

    void startInstructionActivity(Activity activity);

    void jumpPasswordPage(Context context, String deviceId);

    void queryDeviceList(Function1<? super List<RemoteDeviceInfo>, Unit> callback);

    /** Logs in to the device with its password; the callback gets the result type. */
    void loginDevice(String deviceId, String passwd, Function1<? super Integer, Unit> callback);

    void openDeviceDetail(Activity activity, String deviceId);

    /** The connected device, or null when none is. */
    RemoteDeviceInfo getConnectedDevice();

    boolean isDeviceConnected(String deviceId);

    /**
     * Whether a file transfer holds the device's file channel, so no other can start. The
     * stand-in has no device linked, so no channel is taken.
     */
    default boolean isChannelOccupied(String deviceId) {
        return false;
    }

    /** Whether files are being downloaded from the device; with no device linked, none are. */
    default boolean isFileDownloading(String deviceId) {
        return false;
    }

    boolean isSameAccount(String deviceId);

    void pauseDownload(String deviceId, int taskId, OperationCallback callback);

    void cancelDownload(String deviceId, int taskId, OperationCallback callback);

    void continueDownload(String deviceId, int taskId, OperationCallback callback);

    void addDeviceStatusListener(DeviceStatusListener callback);

    void removeDeviceStatusListener(DeviceStatusListener callback);

    /** The root folder of the device (the connected one for a null id); quick skips a refresh. */
    RootPath getRootDirInfo(String deviceId, boolean quick);

    void getFileList(String deviceId, String dirpath, long offset, int count, FileListConsumer callback);

    List<TransferTask> listRemoteFiles(String deviceId, String path, int offset, int count);

    /** Starts a download into savePath; answers the task id, or a negative number when none started. */
    int startDownload(String deviceId, List<String> downloadFilePaths, String savePath, DownloadCallback callback);

    void destroy();

    void disconnect();
}
