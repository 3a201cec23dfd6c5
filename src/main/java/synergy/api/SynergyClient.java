/*
 * Declares the lifecycle of a synergy connection: listening for enable-state changes, opening,
 * closing and releasing it, and, once open, opening or dragging files on the remote side. Results
 * reach the caller through the registered delegate and file-transfer listener.
 */
package synergy.api;

import android.os.RemoteException;
import android.view.MotionEvent;

import java.util.List;

import synergy.client.SynergyDelegate;
import synergy.client.SynergyListener;
import device.RemoteFile;

/**
 * 协同连接管理-接口
 */
public interface SynergyClient {
    void listenEnableStateChange();

    boolean isSynergyEvent(MotionEvent event);

    boolean isSynergyEnabled();

    String getSynergyPackage();

    void open();

    void close();

    void release();

    int dragFileOnRemote(List remoteFiles);

    int openFileOnRemote(RemoteFile remoteFile);

    void registerDelegate(SynergyDelegate delegate);

    void registerFileTransferCallback(SynergyListener callback) throws RemoteException;

    void unregisterFileTransferCallback(SynergyListener callback) throws RemoteException;
}
