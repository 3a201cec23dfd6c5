/*
 * Defines the Binder contract for a service with thirteen calls: preparing and encrypting files,
 * deleting, hashing, thumbnails, match lookup and state queries. Proxy turns each call into a
 * parcel with the interface token first and the arguments in declaration order, then sends it as a
 * blocking transaction. Stub.onTransact reads them back in the same order, calls the subclass, and
 * writes an exception header followed by any result. Callers go through Stub.asInterface, which
 * returns the local object in the same process and a Proxy otherwise. Default does nothing and
 * returns 0, false or null.
 */
package com.coloros.encryption;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface EncyptionInterface extends IInterface {

    /**
     * The callback's binder is sent rather than the object; the service gets a proxy for it unless
     * both ends share a process.
     */
    void registerCallback(CallbackInterface callbacks);

    int prepareEncryption(String target, int flag, boolean isCustomDir);

    /**
     * The list goes as a string list and the ids as an int array; a null list or array arrives as
     * null, and the listener arrives as a proxy. Unlike most calls here, it declares
     * RemoteException.
     */
    int encryptFiles(List paths, int[] ids, boolean customDir, IEncryptProgressListener listener) throws RemoteException;

    void setEncryptionEnabled(boolean enabled) throws RemoteException;

    int startEncryption(String sourcePath, String target, String path, String name, String desPath, int maxNameLen, String mimeType, boolean customDir);

    void deleteFile(String filePath);

    String getFileMd5(String filePath);

    /**
     * The Bitmap returns as a presence int, 1 or 0, then its parcel form, so a null result crosses
     * as null.
     */
    Bitmap loadThumbnail(String path, String mimeType);

    void notifyError(int err, String path);

    /**
     * Uses the same presence-int framing as the bitmaps; the field layout after it is set by
     * FileMatchInfo.writeToParcel.
     */
    FileMatchInfo queryMatch(String path, long lastModify, long fileLength, String mimeType, String gid);

    boolean isEncrypting();

    boolean isEnabled();

    Bitmap createThumbnail(String path, int w, int h, int flags);

    /**
     * Writes a Parcelable behind a presence flag: 1 followed by its parcel form, or 0 alone for
     * null. The Proxy reads that flag before calling a CREATOR, so both ends must keep this
     * framing.
     */
    abstract class ParcelableWriter {
        public static void writeParcelableOrNull(Parcel out, Parcelable val, int parcelableFlags) {
            if (val != null) {
                out.writeInt(1);
                val.writeToParcel(out, parcelableFlags);
            } else {
                out.writeInt(0);
            }
        }

        /**
         * Same as writeParcelableOrNull; the Stub uses this name for every nullable return value.
         */
        public static void writeParcelable(Parcel out, Parcelable val, int parcelableFlags) {
            ParcelableWriter.writeParcelableOrNull(out, val, parcelableFlags);
        }
    }

    abstract class Stub extends Binder implements EncyptionInterface {
        /**
         * Every request must start with this token; enforceInterface compares against it, and
         * queryLocalInterface uses it to find a same-process object.
         */
        private static final String DESCRIPTOR = "com.coloros.encryption.EncyptionInterface";
        /**
         * Codes are FIRST_CALL_TRANSACTION plus a fixed offset, shared by Stub and Proxy;
         * renumbering one changes the wire protocol for both ends and for any peer built
         * separately.
         */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_prepareEncryption = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_encryptFiles = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_setEncryptionEnabled = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_startEncryption = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_deleteFile = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getFileMd5 = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_loadThumbnail = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_notifyError = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_queryMatch = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_isEncrypting = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_isEnabled = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_createThumbnail = (IBinder.FIRST_CALL_TRANSACTION + 12);

        /**
         * Attaching under DESCRIPTOR is what lets asInterface return this object itself to a
         * caller in the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when queryLocalInterface finds one of
         * this type, and otherwise a Proxy that forwards each call through the binder.
         */
        public static EncyptionInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof EncyptionInterface))) {
                return ((EncyptionInterface) iin);
            }
            return new Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each call code from FIRST to LAST_CALL_TRANSACTION must begin with the matching
            // token; enforceInterface throws otherwise, before any argument is read.
            if (((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION))) {
                data.enforceInterface(DESCRIPTOR);
            }
            // A descriptor query is answered with the token alone.
            if ((code == IBinder.INTERFACE_TRANSACTION)) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                // The strong binder goes through CallbackInterface.Stub.asInterface, so a null
                // binder becomes a null callback.
                case TRANSACTION_registerCallback: {
                    CallbackInterface _arg0;
                    _arg0 = CallbackInterface.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_prepareEncryption: {
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    boolean _arg2;
                    // Booleans travel as ints; any non-zero value reads as true, matching the 1 or
                    // 0 the Proxy writes.
                    _arg2 = (0 != data.readInt());
                    int _result = this.prepareEncryption(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    // The result follows the exception header, where the Proxy reads it once
                    // call() has consumed that header.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_encryptFiles: {
                    List<String> _arg0;
                    // Read in Proxy.encryptFiles' write order: string list, int array, boolean as
                    // int, then the listener binder.
                    _arg0 = data.createStringArrayList();
                    int[] _arg1;
                    _arg1 = data.createIntArray();
                    boolean _arg2;
                    _arg2 = (0 != data.readInt());
                    IEncryptProgressListener _arg3;
                    _arg3 = IEncryptProgressListener.Stub.asInterface(data.readStrongBinder());
                    int _result = this.encryptFiles(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setEncryptionEnabled: {
                    boolean _arg0;
                    _arg0 = (0 != data.readInt());
                    this.setEncryptionEnabled(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // Eight arguments in fixed order: five strings, an int, a string and a boolean as
                // int; writing them in any other order on the Proxy side would shift every value.
                case TRANSACTION_startEncryption: {
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    String _arg3;
                    _arg3 = data.readString();
                    String _arg4;
                    _arg4 = data.readString();
                    int _arg5;
                    _arg5 = data.readInt();
                    String _arg6;
                    _arg6 = data.readString();
                    boolean _arg7;
                    _arg7 = (0 != data.readInt());
                    int _result = this.startEncryption(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_deleteFile: {
                    String _arg0;
                    _arg0 = data.readString();
                    this.deleteFile(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getFileMd5: {
                    String _arg0;
                    _arg0 = data.readString();
                    String _result = this.getFileMd5(_arg0);
                    reply.writeNoException();
                    // writeString handles null, so a null hash reaches the Proxy as null.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_loadThumbnail: {
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    Bitmap _result = this.loadThumbnail(_arg0, _arg1);
                    reply.writeNoException();
                    // Writes 1 and the bitmap, or 0 alone when the implementation returns null,
                    // passing the return-value flag to writeToParcel.
                    ParcelableWriter.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_notifyError: {
                    int _arg0;
                    _arg0 = data.readInt();
                    String _arg1;
                    _arg1 = data.readString();
                    this.notifyError(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_queryMatch: {
                    String _arg0;
                    _arg0 = data.readString();
                    long _arg1;
                    _arg1 = data.readLong();
                    long _arg2;
                    _arg2 = data.readLong();
                    String _arg3;
                    _arg3 = data.readString();
                    String _arg4;
                    _arg4 = data.readString();
                    FileMatchInfo _result = this.queryMatch(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    // A null match goes back as a lone 0; otherwise FileMatchInfo writes its
                    // fields after the 1.
                    ParcelableWriter.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_isEncrypting: {
                    boolean _result = this.isEncrypting();
                    reply.writeNoException();
                    // true is sent as 1 and false as 0; Proxy.isEncrypting reads any non-zero
                    // value as true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_isEnabled: {
                    boolean _result = this.isEnabled();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_createThumbnail: {
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    int _arg2;
                    _arg2 = data.readInt();
                    int _arg3;
                    _arg3 = data.readInt();
                    // The width, height and flags are passed on as read, with no range check here.
                    Bitmap _result = this.createThumbnail(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    ParcelableWriter.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                default: {
                    // Unknown codes fall back to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        public static class Proxy implements EncyptionInterface {
            /**
             * The binder every call goes through; asBinder returns it so the proxy can be written
             * into another parcel.
             */
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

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
            public void registerCallback(CallbackInterface callbacks) {
                Parcel data = begin();
                // Writes the callback's binder, or a null binder when callbacks is null.
                data.writeStrongInterface(callbacks);
                call(Stub.TRANSACTION_registerCallback, data).recycle();
            }

            @Override
            public int prepareEncryption(String target, int flag, boolean isCustomDir) {
                Parcel data = begin();
                data.writeString(target);
                data.writeInt(flag);
                // The boolean is written as 1 or 0 for the Stub's non-zero test.
                data.writeInt(isCustomDir ? 1 : 0);
                // The reply is read inside try so it is recycled even if readInt throws; call()
                // has already recycled data.
                Parcel reply = call(Stub.TRANSACTION_prepareEncryption, data);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int startEncryption(String sourcePath, String target, String path, String name, String desPath,
                    int maxNameLen, String mimeType, boolean customDir) {
                Parcel data = begin();
                data.writeString(sourcePath);
                data.writeString(target);
                data.writeString(path);
                data.writeString(name);
                data.writeString(desPath);
                data.writeInt(maxNameLen);
                data.writeString(mimeType);
                data.writeInt(customDir ? 1 : 0);
                Parcel reply = call(Stub.TRANSACTION_startEncryption, data);
                try {
                    // The single result int follows the exception header that call() has already
                    // consumed.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void deleteFile(String filePath) {
                Parcel data = begin();
                data.writeString(filePath);
                call(Stub.TRANSACTION_deleteFile, data).recycle();
            }

            @Override
            public String getFileMd5(String filePath) {
                Parcel data = begin();
                data.writeString(filePath);
                Parcel reply = call(Stub.TRANSACTION_getFileMd5, data);
                try {
                    // readString gives null when the service sent null.
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public Bitmap loadThumbnail(String path, String mimeType) {
                Parcel data = begin();
                data.writeString(path);
                data.writeString(mimeType);
                Parcel reply = call(Stub.TRANSACTION_loadThumbnail, data);
                try {
                    // Reads the presence flag written by ParcelableWriter: 0 gives null, otherwise
                    // the bitmap is rebuilt from the rest of the reply.
                    return reply.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void notifyError(int err, String path) {
                Parcel data = begin();
                data.writeInt(err);
                data.writeString(path);
                call(Stub.TRANSACTION_notifyError, data).recycle();
            }

            @Override
            public FileMatchInfo queryMatch(String path, long lastModify, long fileLength, String mimeType, String gid) {
                Parcel data = begin();
                data.writeString(path);
                data.writeLong(lastModify);
                data.writeLong(fileLength);
                data.writeString(mimeType);
                data.writeString(gid);
                Parcel reply = call(Stub.TRANSACTION_queryMatch, data);
                try {
                    // Same framing; FileMatchInfo.CREATOR reads its seven fields in writeToParcel
                    // order.
                    return reply.readInt() != 0 ? FileMatchInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean isEncrypting() {
                // No arguments, so the request holds only the interface token.
                Parcel reply = call(Stub.TRANSACTION_isEncrypting, begin());
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean isEnabled() {
                Parcel reply = call(Stub.TRANSACTION_isEnabled, begin());
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public Bitmap createThumbnail(String path, int w, int h, int flags) {
                Parcel data = begin();
                data.writeString(path);
                data.writeInt(w);
                data.writeInt(h);
                data.writeInt(flags);
                Parcel reply = call(Stub.TRANSACTION_createThumbnail, data);
                try {
                    // Same presence-flag read as loadThumbnail.
                    return reply.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            /**
             * Unlike the proxies above, this one does not use call(): a failed transaction escapes
             * as RemoteException, and both parcels are recycled in finally either way.
             */
            public void setEncryptionEnabled(boolean enabled) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((enabled) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_setEncryptionEnabled, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int encryptFiles(List paths, int[] ids, boolean customDir, IEncryptProgressListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeStringList writes a count and then each string; a null list is written
                    // as -1 and read back by the service as null.
                    _data.writeStringList(paths);
                    _data.writeIntArray(ids);
                    _data.writeInt(((customDir) ? (1) : (0)));
                    // The listener's own binder is sent, so the service can call onStart,
                    // onProgress and onComplete back through it.
                    _data.writeStrongInterface(listener);
                    mRemote.transact(Stub.TRANSACTION_encryptFiles, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * Does nothing and returns 0, false or null; asBinder is null, so it cannot stand for a remote
     * object.
     */
    class Default implements EncyptionInterface {

        @Override
        public void registerCallback(CallbackInterface callback) {

        }

        @Override
        public int prepareEncryption(String filePath, int extraFlag,
                boolean applyfor) {
            return 0;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public int encryptFiles(List paths, int[] extraFlags, boolean isCustomDir,
                                IEncryptProgressListener listener) {
            return 0;
        }

        @Override
        public void deleteFile(String filePath) {

        }

        @Override
        public String getFileMd5(String filePath) {
            return null;
        }

        @Override
        public void setEncryptionEnabled(boolean enabled) {

        }

        @Override
        public Bitmap loadThumbnail(String path, String filename) {
            return null;
        }

        @Override
        public void notifyError(int errCode, String filePath) {

        }

        @Override
        public FileMatchInfo queryMatch(String path, long lastModify, long fileLength,
                String mimeType, String gid) {
            return null;
        }

        /**判断是否正在加密**/
        @Override
        public boolean isEncrypting() {
            return false;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public Bitmap createThumbnail(String path, int kind, int width, int height) {
            return null;
        }

        @Override
        public int startEncryption(String sourcePath, String encPath, String name, String ext, String thumbnailPath, int type,
                                   String mimeType, boolean isSystemDir) {
            return 0;
        }
    }

}
