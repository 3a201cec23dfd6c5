/*
 * Carries one int result between processes over Binder. Stub is the receiving side: a subclass
 * supplies onResult, and onTransact unpacks the incoming parcel and calls it. Proxy is the sending
 * side: it writes the token and the int, sends them through the remote binder and blocks until the
 * reply arrives. asInterface picks between the two.
 */
package com.coloros.encryption;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CallbackInterface extends IInterface {

    void onResult(int code);

    /**
     * Subclasses implement onResult; the instance is itself the binder handed to another process,
     * as EncyptionInterface.registerCallback does with it.
     */
    abstract class Stub extends Binder implements CallbackInterface {
        // Binder的唯一标识，一般用当前Binder的类名表示
        private static final String DESCRIPTOR = "com.coloros.encryption.CallbackInterface";
        // 方法ID
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION + 0;

        // 构造方法里面attach了这个Binder，注意是attach而不是asBinder。
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        // 静态方法，传入一个IBinder
        public static CallbackInterface asInterface(IBinder obj) {
            // 为空返回null
            if ((obj == null)) {
                return null;
            }
            // 试图寻找本地实现
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // 存在本地实现，说明是在相同进程的调用，不需要跨进程
            if (((iin != null) && (iin instanceof CallbackInterface))) {
                // Within one process the Stub object is returned as is, so onResult runs on the
                // caller's thread with no parceling.
                return ((CallbackInterface) iin);
            }
            // 不存在本地实现，说明是在不同进程的调用，需要跨进程
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        // onTransact()是运行在远程服务端的Binder线程池，跨进程通讯的唯一入口
        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply,
                int flags) throws RemoteException {
            // 普通调用的事务码需先校验接口描述符
            if (((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION))) {
                data.enforceInterface(DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION是系统预设的用于查询接口描述符的事务码
            if ((code == IBinder.INTERFACE_TRANSACTION)) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                // Reads exactly the one int Proxy.onResult writes after the token; reading
                // anything else here would give onResult a wrong value.
                case TRANSACTION_onResult: {
                    int _arg0;
                    _arg0 = data.readInt();
                    onResult(_arg0);
                    // Writes the exception header that Proxy.call consumes with readException
                    // before it returns the reply.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Any other code falls back to Binder's own handling of system transactions.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        // 客户端代理，通过mRemote转发调用
        public static class Proxy implements CallbackInterface {
            /**
             * The binder every call is sent through; asBinder hands it back so the proxy can
             * itself be written into a parcel.
             */
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Starts a request: the interface token goes first, as the service's enforceInterface
             * reads it before any argument.
             */
            private Parcel begin() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Sends one blocking transaction and returns the reply past its exception header; the
             * caller recycles it. A failed transaction is rethrown unchecked, as these methods
             * declare no RemoteException.
             */
            private Parcel call(int code, Parcel data) {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException e) {
                    reply.recycle();
                    throw e.rethrowAsRuntimeException();
                } catch (RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onResult(int code) {
                Parcel data = begin();
                data.writeInt(code);
                // The reply holds nothing past its header, so it is recycled at once; a remote
                // failure surfaces here as a RuntimeException.
                call(TRANSACTION_onResult, data).recycle();
            }
        }
    }

    /**
     * No-op implementation; its asBinder is null, so it arrives as null if written into a parcel.
     */
    class Default implements CallbackInterface {

        @Override
        public void onResult(int code) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
