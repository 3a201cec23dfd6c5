/*
 * Defines a Binder interface for sending AiRequest objects, payloads and tag lists to a service
 * and for opening IUnit sessions. Stub decodes each transaction code (1 sendPayload, 2
 * sendRequest, 3 checkState, 4 updateTags, 5 openUnit), calls the matching method and writes the
 * reply; Proxy encodes the same codes and fields in the same order. A nullable AiRequest travels
 * behind a 1/0 presence flag. For codes 2, 3 and 5 the server writes the request back after the
 * result, so the proxy can copy changes into the caller's object. When transact returns false and
 * Proxy.sDefaultImpl is set, the proxy calls that implementation instead.
 */
package com.oplus.rensalia.core;

import rensalia.AiRequest;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface IService extends IInterface {
  int checkState(AiRequest request) throws RemoteException;
  
  IUnit openUnit(AiRequest request);
  
  void sendPayload(int id, int type, String key, byte[] payload) throws RemoteException;
  
  int sendRequest(AiRequest request);
  
  void updateTags(List<String> tags) throws RemoteException;
  
  public static abstract class Stub extends Binder implements IService {
    public Stub() {
      attachInterface(this, "com.oplus.rensalia.core.IService");
    }
    
    /**
     * Gives null for a null binder. A binder in the same process returns the local object itself,
     * which avoids parceling; any other binder is wrapped in a new Proxy.
     */
    public static IService asInterface(IBinder binder) {
      if (binder == null)
        return null; 
      IInterface iInterface = binder.queryLocalInterface("com.oplus.rensalia.core.IService");
      return (iInterface != null && iInterface instanceof IService) ? (IService)iInterface : new Proxy(binder);
    }
    
    /**
     * Returns whatever has been assigned to Proxy.sDefaultImpl, which is null until something sets
     * it.
     */
    public static IService getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }
    
    @Override
    public IBinder asBinder() {
      return this;
    }
    
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Binder's interface transaction is answered with the descriptor at the end.
      if (code != IBinder.INTERFACE_TRANSACTION) {
        // Shared by the three request-carrying cases; it stays null when the caller sent the 0
        // flag.
        AiRequest request = null;
        int result;
        IUnit unit;
        switch (code) {
          default:
            return super.onTransact(code, data, reply, flags);
          case 5:
            data.enforceInterface("com.oplus.rensalia.core.IService");
            // A leading 0 means the caller passed null, and openUnit is then called with null.
            if (data.readInt() != 0)
              request = AiRequest.CREATOR.createFromParcel(data); 
            unit = openUnit(request);
            reply.writeNoException();
            // A null unit is written as a null binder, which IUnit.Stub.asInterface on the proxy
            // side turns back into null.
            reply.writeStrongBinder(unit != null ? unit.asBinder() : null);
            if (request != null) {
              reply.writeInt(1);
              // PARCELABLE_WRITE_RETURN_VALUE marks this as an out value; Proxy reads it back into
              // the caller's AiRequest.
              request.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
              return true;
            } 
            // The trailing 0 tells the proxy there is nothing to copy back.
            reply.writeInt(0);
            return true;
          case 4:
            data.enforceInterface("com.oplus.rensalia.core.IService");
            // If the proxy sent a null list, it arrives here as null.
            updateTags(data.createStringArrayList());
            reply.writeNoException();
            return true;
          case 3:
            data.enforceInterface("com.oplus.rensalia.core.IService");
            if (data.readInt() != 0)
              request = AiRequest.CREATOR.createFromParcel(data); 
            result = checkState(request);
            reply.writeNoException();
            reply.writeInt(result);
            if (request != null) {
              reply.writeInt(1);
              request.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
              return true;
            } 
            reply.writeInt(0);
            return true;
          case 2:
            data.enforceInterface("com.oplus.rensalia.core.IService");
            if (data.readInt() != 0)
              request = AiRequest.CREATOR.createFromParcel(data); 
            result = sendRequest(request);
            reply.writeNoException();
            reply.writeInt(result);
            if (request != null) {
              reply.writeInt(1);
              request.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
              return true;
            } 
            reply.writeInt(0);
            return true;
          // Code 1 breaks out of the switch and is decoded after it.
          case 1:
            break;
        } 
        data.enforceInterface("com.oplus.rensalia.core.IService");
        int id = data.readInt();
        int type = data.readInt();
        String key = data.readString();
        // Fields are read in the order Proxy.sendPayload writes them: id, type, key, payload.
        // Changing the order on either side breaks the other.
        byte[] payload = data.createByteArray();
        sendPayload(id, type, key, payload);
        reply.writeNoException();
        return true;
      } 
      reply.writeString("com.oplus.rensalia.core.IService");
      return true;
    }
    
    public static class Proxy implements IService {
      /**
       * Static, so every IService proxy shares it. It is the fallback used when transact reports
       * that a code was not handled.
       */
      public static IService sDefaultImpl;
      
      public IBinder remote;
      
      public Proxy(IBinder remote) {
        this.remote = remote;
      }
      
      @Override
      public IBinder asBinder() {
        return this.remote;
      }
      
      @Override
      public int checkState(AiRequest request) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.oplus.rensalia.core.IService");
          if (request != null) {
            data.writeInt(1);
            request.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          } 
          // transact returning false means the remote did not handle code 3. The default
          // implementation is used only if one is set; otherwise the reply is read as usual.
          if (!this.remote.transact(3, data, reply, 0) && IService.Stub.getDefaultImpl() != null) {
            return IService.Stub.getDefaultImpl().checkState(request);
          } 
          reply.readException();
          int result = reply.readInt();
          // With a Stub as above, the flag is 1 only when a request was sent, so request is
          // non-null here and gets the server's copy of its fields.
          if (reply.readInt() != 0)
            request.readFromParcel(reply); 
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      @Override
      public IUnit openUnit(AiRequest request) {
        // openUnit declares no RemoteException, so any failure is rethrown unchecked through
        // rethrow.
        try {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try {
            data.writeInterfaceToken("com.oplus.rensalia.core.IService");
            if (request != null) {
              data.writeInt(1);
              request.writeToParcel(data, 0);
            } else {
              data.writeInt(0);
            } 
            if (!this.remote.transact(5, data, reply, 0) && IService.Stub.getDefaultImpl() != null) {
              return IService.Stub.getDefaultImpl().openUnit(request);
            } 
            reply.readException();
            // The binder is wrapped through IUnit.Stub.asInterface, which gives null, a local
            // IUnit or an IUnit.Proxy.
            IUnit unit = IUnit.Stub.asInterface(reply.readStrongBinder());
            if (reply.readInt() != 0)
              request.readFromParcel(reply); 
            return unit;
          } finally {
            reply.recycle();
            data.recycle();
          } 
        } catch (Throwable thrown) {
          throw rethrow(thrown);
        } 
      }
      
      @Override
      public void sendPayload(int id, int type, String key, byte[] payload) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.oplus.rensalia.core.IService");
          data.writeInt(id);
          data.writeInt(type);
          data.writeString(key);
          // A null payload is allowed; the Stub side then gets null from createByteArray.
          data.writeByteArray(payload);
          if (!this.remote.transact(1, data, reply, 0) && IService.Stub.getDefaultImpl() != null) {
            IService.Stub.getDefaultImpl().sendPayload(id, type, key, payload);
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      @Override
      public int sendRequest(AiRequest request) {
        // Same pattern as openUnit: there is no throws clause, so exceptions pass through rethrow
        // unchecked.
        try {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try {
            data.writeInterfaceToken("com.oplus.rensalia.core.IService");
            if (request != null) {
              data.writeInt(1);
              request.writeToParcel(data, 0);
            } else {
              data.writeInt(0);
            } 
            if (!this.remote.transact(2, data, reply, 0) && IService.Stub.getDefaultImpl() != null) {
              return IService.Stub.getDefaultImpl().sendRequest(request);
            } 
            reply.readException();
            int result = reply.readInt();
            // Copies the server's echoed request into the caller's object, as in checkState.
            if (reply.readInt() != 0)
              request.readFromParcel(reply); 
            return result;
          } finally {
            reply.recycle();
            data.recycle();
          } 
        } catch (Throwable thrown) {
          throw rethrow(thrown);
        } 
      }
      
      @Override
      public void updateTags(List<String> tags) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.oplus.rensalia.core.IService");
          // The strings are copied into the parcel in list order, so later changes to the caller's
          // list are not sent.
          data.writeStringList(tags);
          if (!this.remote.transact(4, data, reply, 0) && IService.Stub.getDefaultImpl() != null) {
            IService.Stub.getDefaultImpl().updateTags(tags);
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      // Rethrows a checked exception without declaring it.
      private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
      }
    }
  }
  
  /**
   * Every method returns 0 or null or does nothing, and asBinder gives null.
   */
  public static class Default implements IService {
    @Override
    public int checkState(AiRequest request) {
      return 0;
    }
    
    @Override
    public IUnit openUnit(AiRequest request) {
      return null;
    }
    
    @Override
    public void sendPayload(int id, int type, String key, byte[] payload) {}
    
    @Override
    public int sendRequest(AiRequest request) {
      return 0;
    }
    
    @Override
    public void updateTags(List<String> tags) {}
    
    @Override
    public IBinder asBinder() {
      return null;
    }
  }
}
