/*
 * Defines a Binder interface with one call, getStatus, which returns an int across processes. Stub
 * is the receiving side: for transaction code 4 it checks the interface token, calls getStatus,
 * and writes an exception-free reply followed by the int. Proxy is the calling side: it sends the
 * same code and token through its remote binder and reads the reply in the same order. Default
 * returns 0 and has no binder.
 */
package com.heytap.tingle.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMaster
  extends IInterface
{
  public abstract int getStatus();
  
  public static abstract class Stub
    extends Binder
    implements IMaster
  {
    public Stub()
    {
      // Registers this object under the descriptor so a same-process queryLocalInterface lookup
      // can find it.
      attachInterface(this, "com.heytap.tingle.ipc.IMaster");
    }
    
    @Override
    public IBinder asBinder()
    {
      return this;
    }
    
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // Binder's interface transaction is answered with the descriptor string
      // and calls no method.
      if (code != IBinder.INTERFACE_TRANSACTION)
      {
        if (code != 4)
        {
          return super.onTransact(code, data, reply, flags);
        }
        // Throws SecurityException if the caller wrote a different interface token.
        data.enforceInterface("com.heytap.tingle.ipc.IMaster");
        int status = getStatus();
        reply.writeNoException();
        reply.writeInt(status);
        return true;
      }
      reply.writeString("com.heytap.tingle.ipc.IMaster");
      return true;
    }
    
    public static class Proxy
      implements IMaster
    {
      /**
       * Must be assigned before getStatus is called, because Proxy has no constructor that sets
       * it; while it is null, getStatus throws NullPointerException.
       */
      public IBinder remote;
      
      @Override
      public IBinder asBinder()
      {
        return this.remote;
      }
      
      // Same transaction code as handled in Stub.onTransact.
      @Override
      public int getStatus()
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.heytap.tingle.ipc.IMaster");
            this.remote.transact(4, data, reply, 0);
            // Rethrows any exception the remote side wrote, before the int is read.
            reply.readException();
            return reply.readInt();
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable thrown)
        {
          // A RemoteException from transact leaves here unchecked, because getStatus declares no
          // throws clause.
          throw rethrow(thrown);
        }
      }
      
      // Rethrows a checked exception without declaring it.
      private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
      {
        throw (T) thrown;
      }
    }
  }
  
  public static class Default
    implements IMaster
  {
    @Override
    public IBinder asBinder()
    {
      return null;
    }
    
    @Override
    public int getStatus()
    {
      return 0;
    }
  }
}
