package com.velvatra.thumbnail;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The YoZo office service's binder interface ("com.yozo.aidl.IOfficeAidlInterface").
 */
public interface OfficeAidlInterface extends IInterface {
    boolean registerCallback(OfficeCallback officeCallback) throws RemoteException;
}
