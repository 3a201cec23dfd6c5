/*
 * Lets one process report the start, progress and completion of a job to a listener in another
 * over Binder. The receiving side extends Stub and implements the three callbacks, and onTransact
 * reads each call's ints and dispatches to them. Proxy sends every call as a blocking transaction,
 * so the sender waits until the listener's method returns. EncyptionInterface.encryptFiles carries
 * such a listener's binder to the service.
 */
package com.coloros.encryption;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEncryptProgressListener extends IInterface {

    abstract class Stub extends Binder implements IEncryptProgressListener {
        private static final String DESCRIPTOR = "com.coloros.encryption.IEncryptProgressListener";
        /**
         * Codes follow the callbacks: onStart 0, onProgress 1, onComplete 2 above
         * FIRST_CALL_TRANSACTION; Proxy sends with the same constants.
         */
        static final int TRANSACTION_onStart = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onProgress = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onComplete = IBinder.FIRST_CALL_TRANSACTION + 2;

        /**
         * Attaching under DESCRIPTOR lets asInterface hand back this object itself within one
         * process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, so a service given no listener receives null here.
         */
        public static IEncryptProgressListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IEncryptProgressListener))) {
                return ((IEncryptProgressListener) iin);
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token is checked first, so a parcel built for another interface is rejected
            // before any int is read.
            if (((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION))) {
                data.enforceInterface(DESCRIPTOR);
            }
            if ((code == IBinder.INTERFACE_TRANSACTION)) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Shared by onProgress and onComplete; in onComplete it holds error, the first int,
            // and _arg1 holds result.
            int _arg0;
            switch (code) {
                case TRANSACTION_onStart: {
                    // onStart carries no arguments; only the token precedes it.
                    this.onStart();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onProgress: {
                    _arg0 = data.readInt();
                    this.onProgress(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onComplete: {
                    // Reads error, then result, the order Proxy.onComplete writes them.
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.onComplete(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        public static class Proxy implements IEncryptProgressListener {
            /**
             * The binder each callback is sent to; asBinder returns it.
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
            public void onStart() {
                // The request holds only the token; the empty reply is recycled once its exception
                // header is read.
                call(TRANSACTION_onStart, begin()).recycle();
            }

            @Override
            public void onProgress(int percentage) {
                Parcel data = begin();
                // The percentage is sent as given, with no range check on either side.
                data.writeInt(percentage);
                call(TRANSACTION_onProgress, data).recycle();
            }

            @Override
            public void onComplete(int error, int result) {
                Parcel data = begin();
                data.writeInt(error);
                data.writeInt(result);
                // A failed transaction throws a RuntimeException out of onComplete into its
                // caller.
                call(TRANSACTION_onComplete, data).recycle();
            }
        }
    }

    /**
     * No-op listener whose binder is null.
     */
    class Default implements IEncryptProgressListener {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(int percentage) {
        }

        @Override
        public void onComplete(int error, int result) {
        }

    }

    /**
     * Declared after the nested types, but numbered first: FIRST_CALL_TRANSACTION.
     */
    void onStart();

    void onProgress(int percentage);

    void onComplete(int error, int result);
}
