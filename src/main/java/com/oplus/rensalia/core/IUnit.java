/*
 * Defines a Binder interface for a unit returned by IService.openUnit. It can load a model by
 * name, process an AiTaskParam input, and receive an AiResultInfo event, and each call returns an
 * int. Stub maps code 1 to processInput, 2 to loadModel and 3 to notifyEvent; Proxy sends the same
 * codes with the same field order. Only notifyEvent copies its parcelable argument back to the
 * caller after the call. Proxy falls back to the static sDefaultImpl when transact returns false
 * and one is set.
 */
package com.oplus.rensalia.core;

import rensalia.AiResultInfo;
import rensalia.AiTaskParam;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IUnit extends IInterface {
  int loadModel(String name) throws RemoteException;
  
  int notifyEvent(AiResultInfo resultInfo) throws RemoteException;
  
  int processInput(AiTaskParam taskParam) throws RemoteException;
  
  public static abstract class Stub extends Binder implements IUnit {
    public Stub() {
      attachInterface(this, "com.oplus.rensalia.core.IUnit");
    }
    
    /**
     * Gives null for a null binder, the local IUnit for a same-process binder, and a Proxy for any
     * other binder.
     */
    public static IUnit asInterface(IBinder binder) {
      if (binder == null)
        return null; 
      IInterface iInterface = binder.queryLocalInterface("com.oplus.rensalia.core.IUnit");
      return (iInterface != null && iInterface instanceof IUnit) ? (IUnit)iInterface : new Proxy(binder);
    }
    
    public static IUnit getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }
    
    @Override
    public IBinder asBinder() {
      return this;
    }
    
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      AiTaskParam taskParam;
      AiResultInfo resultInfo;
      int result;
      String name;
      // Binder's interface transaction is answered with the descriptor at the end.
      if (code != IBinder.INTERFACE_TRANSACTION) {
        switch (code) {
          default:
            return super.onTransact(code, data, reply, flags);
          case 3:
            data.enforceInterface("com.oplus.rensalia.core.IUnit");
            // Reset on each call, so a missing parcelable reaches notifyEvent as null.
            resultInfo = null;
            if (data.readInt() != 0)
              resultInfo = AiResultInfo.CREATOR.createFromParcel(data); 
            result = notifyEvent(resultInfo);
            reply.writeNoException();
            reply.writeInt(result);
            if (resultInfo != null) {
              reply.writeInt(1);
              // Written back so Proxy.notifyEvent can copy any changes into the caller's
              // AiResultInfo.
              resultInfo.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
              return true;
            } 
            reply.writeInt(0);
            return true;
          case 2:
            data.enforceInterface("com.oplus.rensalia.core.IUnit");
            name = data.readString();
            result = loadModel(name);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
          // Code 1 leaves the switch and is decoded below it.
          case 1:
            break;
        } 
        data.enforceInterface("com.oplus.rensalia.core.IUnit");
        taskParam = null;
        // A 0 flag means the proxy passed a null AiTaskParam.
        if (data.readInt() != 0)
          taskParam = AiTaskParam.CREATOR.createFromParcel(data); 
        result = processInput(taskParam);
        reply.writeNoException();
        // Unlike code 3, no copy of the argument follows the result.
        reply.writeInt(result);
        return true;
      } 
      reply.writeString("com.oplus.rensalia.core.IUnit");
      return true;
    }
    
    public static class Proxy implements IUnit {
      /**
       * Static and shared by all IUnit proxies; it is used only when transact returns false.
       */
      public static IUnit sDefaultImpl;
      
      public IBinder remote;
      
      public Proxy(IBinder remote) {
        this.remote = remote;
      }
      
      @Override
      public IBinder asBinder() {
        return this.remote;
      }
      
      @Override
      public int loadModel(String name) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.oplus.rensalia.core.IUnit");
          data.writeString(name);
          // Falls back to the default only when the remote did not handle code 2 and a default is
          // set.
          if (!this.remote.transact(2, data, reply, 0) && IUnit.Stub.getDefaultImpl() != null) {
            return IUnit.Stub.getDefaultImpl().loadModel(name);
          } 
          reply.readException();
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      @Override
      public int notifyEvent(AiResultInfo resultInfo) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.oplus.rensalia.core.IUnit");
          if (resultInfo != null) {
            data.writeInt(1);
            resultInfo.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          } 
          if (!this.remote.transact(3, data, reply, 0) && IUnit.Stub.getDefaultImpl() != null) {
            return IUnit.Stub.getDefaultImpl().notifyEvent(resultInfo);
          } 
          reply.readException();
          // The result is read before the echo flag, matching the order in which Stub writes them.
          int result = reply.readInt();
          // A 1 flag reads the server's copy back into resultInfo, overwriting its fields.
          if (reply.readInt() != 0)
            resultInfo.readFromParcel(reply); 
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      @Override
      public int processInput(AiTaskParam taskParam) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.oplus.rensalia.core.IUnit");
          if (taskParam != null) {
            data.writeInt(1);
            taskParam.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          } 
          if (!this.remote.transact(1, data, reply, 0) && IUnit.Stub.getDefaultImpl() != null) {
            return IUnit.Stub.getDefaultImpl().processInput(taskParam);
          } 
          reply.readException();
          // Only the int result is read, so the caller's taskParam is never updated.
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
    }
  }
  
  /**
   * Each method returns 0, asBinder returns null, and there is no remote side.
   */
  public static class Default implements IUnit {
    @Override
    public int loadModel(String name) {
      return 0;
    }
    
    @Override
    public int notifyEvent(AiResultInfo resultInfo) {
      return 0;
    }
    
    @Override
    public int processInput(AiTaskParam taskParam) {
      return 0;
    }
    
    @Override
    public IBinder asBinder() {
      return null;
    }
  }
}
