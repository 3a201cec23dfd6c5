/*
 * Turns a raw IBinder into the office service interface: null stays null, a same-process object
 * that implements the interface is returned as is, and anything else is wrapped in the
 * parcel-marshalling proxy.
 */
package com.velvatra.thumbnail;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class OfficeAidlStub extends Binder implements OfficeAidlInterface {
    public static OfficeAidlInterface asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface localInterface = iBinder.queryLocalInterface("com.yozo.aidl.IOfficeAidlInterface");
        if (localInterface == null || !(localInterface instanceof OfficeAidlInterface)) {
            return new OfficeAidlProxy(iBinder);
        }
        return (OfficeAidlInterface) localInterface;
    }
}
