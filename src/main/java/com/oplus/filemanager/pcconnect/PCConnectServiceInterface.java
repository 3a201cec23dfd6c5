package com.oplus.filemanager.pcconnect;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Provide interface to outside
 *
 */
public interface PCConnectServiceInterface extends IInterface {

    /**
     * Return if can connection
     */
    boolean canConnect(String dev, String opt) ;

    /**
     * Stub of PCConnectServiceInterface
     * Dispatches incoming transactions to canConnect
     */
    abstract class Stub extends Binder implements PCConnectServiceInterface {

        /**
         * Both sides must use the same descriptor: Proxy writes it as the interface token and
         * onTransact enforces it.
         */
        private static final String DESCRIPTOR = "com.oplus.filemanager.pcconnect.PCConnectServiceInterface";

        // for onTransact method, the low 24 bits are available
        private static final int CODE_HIGH_BOUNDARY = IBinder.LAST_CALL_TRANSACTION;
        /**
         * Value 1 is both the lowest user transaction code and the code for canConnect.
         */
        private static final int CODE_LOW_BOUNDARY = IBinder.FIRST_CALL_TRANSACTION;
        // default interface transaction code
        private static final int CODE_INTERFACE_TRANSACTION = IBinder.INTERFACE_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Invoke onTransact method
         *
         * 1. Enforce the interface descriptor for user transaction codes
         * 2. Answer the interface descriptor query
         * 3. Dispatch code 1 to canConnect and write the result to reply
         *
         * @param code transaction code
         * @param data incoming data
         * @param reply reply to the outside
         * @param mode mode of onTransact
         * @return if the transaction was handled
         * @throws RemoteException ret by caller
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int mode) throws RemoteException {
            String dev;
            String opt;
            boolean ret;
            // Codes 1 to 0xFFFFFF are user calls, and enforceInterface throws SecurityException if
            // the caller's token differs. System codes above this range skip the check.
            if (code >= CODE_LOW_BOUNDARY && code <= CODE_HIGH_BOUNDARY) {
                data.enforceInterface(DESCRIPTOR);
            }
            // This value equals IBinder.INTERFACE_TRANSACTION, the descriptor query. It is
            // answered without reading data.
            if (code == CODE_INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Arguments are read in the order Proxy writes them: dev, then opt. The reply is a
            // no-exception header followed by 1 or 0.
            if (code == CODE_LOW_BOUNDARY) {
                dev = data.readString();
                opt = data.readString();
                ret = canConnect(dev, opt);
                reply.writeNoException();
                reply.writeInt(ret ? 1 : 0);
                return true;
            }
            // Unknown codes fall back to the default Binder handling.
            return super.onTransact(code, data, reply, mode);
        }

        /**
         * Proxy of PCConnectServiceInterface
         */
        public static class Proxy implements PCConnectServiceInterface {

            public IBinder iBinder;

            @Override
            public IBinder asBinder() {
                return iBinder;
            }

            /**
             * iBinder must be set before calling. A RemoteException is reported as false, and both
             * parcels are recycled on every path.
             */
            @Override
            public boolean canConnect(String dev, String opt) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(dev);
                    data.writeString(opt);
                    iBinder.transact(CODE_LOW_BOUNDARY, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } catch (RemoteException e) {
                    return false;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Default PCConnect IInterface
     */
    class Default implements PCConnectServiceInterface {

        /**
         * Fallback implementation: it never allows a connection and has no binder.
         */
        @Override
        public boolean canConnect(String dev, String opt) {
            return false;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
