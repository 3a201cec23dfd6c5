/*
 * Defines a Binder remote interface for an accessory framework service and the client and server
 * plumbing that carries each call across processes. A caller gets an IFrameworkManager from
 * Stub.asInterface: in the same process it is the local Stub, otherwise a Proxy that writes each
 * call's arguments into a Parcel, sends them with a fixed transaction code, and reads back the
 * reply. On the serving side, Stub.onTransact maps each code back to the matching method, reading
 * arguments in exactly the order the Proxy wrote them. ParcelableUtils gives both sides the same
 * null marker for Parcelable values, and Default is an implementation that does nothing.
 */
package com.heytap.accessory.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.heytap.accessory.bean.PeerAgent;

/**
 * Each method here is one remote call. Its wire identity is the transaction code used in Proxy and
 * onTransact, not its position in this list, so reordering these declarations changes nothing on
 * the wire, but renumbering a code breaks older peers.
 */
public interface IFrameworkManager extends IInterface {
    boolean isAgentRegistered(long id, String agentImpl) throws RemoteException;

    void registerMsgExpCallback(long id, String agentImpl, IMsgExpCallback callback) throws RemoteException;

    void removeAgent(long id, String agentImpl) throws RemoteException;

    void closeSession(long id, String agentImpl) throws RemoteException;

    void nativesetAgentOptions(long id, Bundle options) throws RemoteException;

    void nativeupdateOptions(long id, Bundle options) throws RemoteException;

    void updateChannelConfig(long id, long peerAgentId, int config, int value) throws RemoteException;

    void sendData(long transId, byte[] data) throws RemoteException;

    /**
     * The two callback objects travel as binder references, so the service can call back into the
     * caller's process later. The returned Bundle can be null, because the reply carries a
     * presence flag.
     */
    Bundle registerConnectionIndication(int servicetype, String agentImplclass, IDeathCallback callback, int role, IServiceConnectionIndicationCallback connectionCb) throws RemoteException;

    String getAgentProperty(long id, String agentImpl, String key) throws RemoteException;

    Bundle getAgentInfo(long transId, String agentImpl) throws RemoteException;

    /**
     * The boolean encrypt travels as an int (1 or 0). The three trailing ints are passed through
     * unchanged, so any range rules for them belong to the service.
     */
    int sendMessage(long id, String agentImpl, long peerAgentId, byte[] payload, boolean encrypt, int trasportId, int ackRequired, int waitTime) throws RemoteException;

    ResultReceiver getStatusReceiver(long id) throws RemoteException;

    int findPeerAgents(long transId, long peerAgentId, String agentImpl, IPeerAgentCallback peerAgentCb) throws RemoteException;

    int sendRequest(long transID, String agentImpl, PeerAgent peerAgent, long requestId) throws RemoteException;

    int getStatus(long transId) throws RemoteException;

    /**
     * Eleven values are sent in a fixed order, with two booleans as 1/0 ints. Proxy and onTransact
     * must stay in step if a parameter is added or moved.
     */
    int sendLargeData(long id, String agentImpl, long peerAgentId, String tag, long extra, byte[] data, boolean toBeEncrypted, int interval, int maxEncryptionBufSize, int internalBufCount, boolean greedyFlush) throws RemoteException;

    int connectService(long transID, String agentImpl, PeerAgent peerAgent, IServiceConnectionCallback connectreq, IServiceChannelCallback svctransListener) throws RemoteException;

    int requestAuth(long transId, String agentImpl, PeerAgent peerAgent, IPeerAgentAuthCallback authReqCb, long id) throws RemoteException;

    int sendDataWithTag(long transID, String agentImpl, String tag, long peerAgentId, byte[] payload, boolean encrypt, int trasportId, int ackRequired) throws RemoteException;

    int getVersion() throws RemoteException;

    boolean isFeatureSupported(int what, String value) throws RemoteException;

    Bundle getAgentDetails(long id, String agentImpl) throws RemoteException;

    int getConfigValue(int what) throws RemoteException;

    void cancelRequest(long id, String agentImpl, long requestId) throws RemoteException;

    int getPeerState(long transId, String agentImpl) throws RemoteException;

    Bundle openServiceChannel(long id, String agentImpl, PeerAgent peerAgent, long transID, IServiceConnectionCallback connectreq, IServiceChannelCallback svctransListener) throws RemoteException;

    void updatePeerSettings(long id, long peerAgentId, String property, int tcpLinger, int tid) throws RemoteException;

    /**
     * Encodes a Parcelable as an int presence flag followed by its body, so null can cross the
     * process boundary. Every Parcelable argument and result in this file goes through these
     * helpers.
     */
    abstract class ParcelableUtils {
        /**
         * Delegates to the nullable writer, so even non-null values get the leading flag and the
         * reader can always expect it.
         */
        public static void writeParcelable(Parcel parcel, Parcelable parcelable, int flags) {
            writeNullableParcelable(parcel, parcelable, flags);
        }

        /**
         * Delegates to the nullable reader. It must be paired with writeParcelable, because it
         * always consumes the leading flag int first.
         */
        public static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            return readNullableParcelable(parcel, creator);
        }

        /**
         * Reads the flag, and only a nonzero flag lets the creator consume the body. For example,
         * a null Bundle is sent as a single 0 int; this method reads it and returns null without
         * touching Bundle.CREATOR, leaving the parcel positioned at the next argument.
         */
        public static Object readNullableParcelable(Parcel parcel, Parcelable.Creator creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * Writes 1 and then the object's own fields, or a lone 0 for null. The flags value is
         * forwarded to writeToParcel unchanged.
         */
        public static void writeNullableParcelable(Parcel parcel, Parcelable parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
                return;
            }
            parcel.writeInt(0);
        }
    }

    /**
     * Server side of the interface. A service subclasses it and implements the methods, and Binder
     * delivers incoming calls to onTransact, which unpacks arguments and writes results into the
     * reply.
     */
    abstract class Stub extends Binder implements IFrameworkManager {
        /**
         * Shared interface token. Proxy writes it at the start of every request, onTransact
         * enforces it, asInterface uses it for the local lookup, and INTERFACE_TRANSACTION returns
         * it. Both processes must hold the same string or calls are rejected.
         */
        private static final String DESCRIPTOR = "com.heytap.accessory.api.IFrameworkManager";

        /**
         * Client side for a binder in another process. Each method follows one pattern: obtain
         * request and reply parcels, write the token and arguments, transact synchronously,
         * rethrow any remote exception, read the result, and recycle both parcels.
         */
        public static class Proxy implements IFrameworkManager {
            /**
             * Remote binder that all calls are sent through. It is set once in the constructor and
             * is also what asBinder hands out.
             */
            public IBinder mRemote;

            public Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Transaction code 1. It writes service type, class name, death callback, role and
             * connection callback in that order, which is the order case 1 reads them.
             */
            @Override
            public Bundle registerConnectionIndication(int servicetype, String agentImplclass, IDeathCallback callback, int role, IServiceConnectionIndicationCallback connectionCb) throws RemoteException {
                // Parcels come from a pool. The finally block returns both to the pool even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle result = null;
                try {
                    // The token must come before any argument, because the receiver checks it
                    // before reading anything else.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(servicetype);
                    _data.writeString(agentImplclass);
                    // A null callback is written as a null binder, and the receiver's asInterface
                    // then yields null, so null callbacks pass through without error.
                    _data.writeStrongInterface(callback);
                    _data.writeInt(role);
                    _data.writeStrongInterface(connectionCb);
                    // Flags 0 makes this a blocking two-way call: the thread waits until the
                    // service has filled the reply.
                    this.mRemote.transact(1, _data, _reply, 0);
                    // Must come before reading the result. If the service wrote an exception
                    // header, this rethrows it here instead of the header being misread as the
                    // result.
                    _reply.readException();
                    // The reply carries a flag and then the Bundle, so a null Bundle from the
                    // service arrives as null here.
                    result = (Bundle) ParcelableUtils.readParcelable(_reply, Bundle.CREATOR);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendData(long transId, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(transId);
                    _data.writeByteArray(data);
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Bundle getAgentDetails(long in, String agentImpl) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle result = null;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(in);
                    _data.writeString(agentImpl);
                    this.mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    result = (Bundle) ParcelableUtils.readParcelable(_reply, Bundle.CREATOR);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int findPeerAgents(long transId, long peerAgentId, String agentImpl, IPeerAgentCallback peerAgentCb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int result = 0;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(transId);
                    _data.writeLong(peerAgentId);
                    _data.writeString(agentImpl);
                    _data.writeStrongInterface(peerAgentCb);
                    this.mRemote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int requestAuth(long transId, String agentImpl, PeerAgent peerAgent, IPeerAgentAuthCallback authReqCb, long in) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int result = 0;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(transId);
                    _data.writeString(agentImpl);
                    // The PeerAgent is preceded by its presence flag, so a null peer is sent as a
                    // single 0 int.
                    ParcelableUtils.writeParcelable(_data, peerAgent, 0);
                    _data.writeStrongInterface(authReqCb);
                    _data.writeLong(in);
                    this.mRemote.transact(5, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int connectService(long transID, String agentImpl, PeerAgent peerAgent, IServiceConnectionCallback connectreq, IServiceChannelCallback svctransListener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int result = 0;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(transID);
                    _data.writeString(agentImpl);
                    ParcelableUtils.writeParcelable(_data, peerAgent, 0);
                    _data.writeStrongInterface(connectreq);
                    _data.writeStrongInterface(svctransListener);
                    this.mRemote.transact(6, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Bundle openServiceChannel(long in, String agentImpl, PeerAgent peerAgent, long transID, IServiceConnectionCallback connectreq, IServiceChannelCallback svctransListener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle result = null;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(in);
                    _data.writeString(agentImpl);
                    ParcelableUtils.writeParcelable(_data, peerAgent, 0);
                    _data.writeLong(transID);
                    _data.writeStrongInterface(connectreq);
                    _data.writeStrongInterface(svctransListener);
                    this.mRemote.transact(7, _data, _reply, 0);
                    _reply.readException();
                    result = (Bundle) ParcelableUtils.readParcelable(_reply, Bundle.CREATOR);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int sendRequest(long transID, String agentImpl, PeerAgent peerAgent, long requestId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int result = 0;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(transID);
                    _data.writeString(agentImpl);
                    ParcelableUtils.writeParcelable(_data, peerAgent, 0);
                    _data.writeLong(requestId);
                    this.mRemote.transact(8, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getPeerState(long transId, String agentImpl) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int result = 0;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(transId);
                    _data.writeString(agentImpl);
                    this.mRemote.transact(9, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Bundle getAgentInfo(long transId, String agentImpl) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle result = null;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(transId);
                    _data.writeString(agentImpl);
                    this.mRemote.transact(10, _data, _reply, 0);
                    _reply.readException();
                    result = (Bundle) ParcelableUtils.readParcelable(_reply, Bundle.CREATOR);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getStatus(long transId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int result = 0;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(transId);
                    this.mRemote.transact(11, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isAgentRegistered(long transId, String agentImpl) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean result = false;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(transId);
                    _data.writeString(agentImpl);
                    this.mRemote.transact(12, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true; for example, a reply of 1 gives true and 0
                    // leaves the false default.
                    if (_reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public ResultReceiver getStatusReceiver(long in) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ResultReceiver result = null;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(in);
                    this.mRemote.transact(13, _data, _reply, 0);
                    _reply.readException();
                    result = (ResultReceiver) ParcelableUtils.readParcelable(_reply, ResultReceiver.CREATOR);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerMsgExpCallback(long in, String agentImpl, IMsgExpCallback ICBMsgExp) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(in);
                    _data.writeString(agentImpl);
                    _data.writeStrongInterface(ICBMsgExp);
                    this.mRemote.transact(14, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void closeSession(long transId, String agentImpl) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(transId);
                    _data.writeString(agentImpl);
                    this.mRemote.transact(15, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int sendDataWithTag(long transID, String agentImpl, String tag, long peerAgentId, byte[] payload, boolean encrypt, int trasportId, int ackRequired) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int result = 0;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(transID);
                    _data.writeString(agentImpl);
                    _data.writeString(tag);
                    _data.writeLong(peerAgentId);
                    _data.writeByteArray(payload);
                    // Booleans have no direct write here, so true becomes 1 and false 0. The
                    // receiver turns any nonzero value back into true.
                    _data.writeInt(encrypt ? 1 : 0);
                    _data.writeInt(trasportId);
                    _data.writeInt(ackRequired);
                    this.mRemote.transact(16, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateChannelConfig(long in, long peerAgentId, int config, int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(in);
                    _data.writeLong(peerAgentId);
                    _data.writeInt(config);
                    _data.writeInt(value);
                    this.mRemote.transact(17, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeAgent(long in, String agentImpl) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(in);
                    _data.writeString(agentImpl);
                    this.mRemote.transact(18, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getAgentProperty(long in, String agentImpl, String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String result = null;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(in);
                    _data.writeString(agentImpl);
                    _data.writeString(key);
                    this.mRemote.transact(19, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readString();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int sendMessage(long in, String agentImpl, long peerAgentId, byte[] payload, boolean encrypt, int trasportId, int ackRequired, int waitTime) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int result = 0;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(in);
                    _data.writeString(agentImpl);
                    _data.writeLong(peerAgentId);
                    _data.writeByteArray(payload);
                    _data.writeInt(encrypt ? 1 : 0);
                    _data.writeInt(trasportId);
                    _data.writeInt(ackRequired);
                    _data.writeInt(waitTime);
                    this.mRemote.transact(20, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int result = 0;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(21, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getConfigValue(int what) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int result = 0;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(what);
                    this.mRemote.transact(22, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isFeatureSupported(int what, String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean result = false;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(what);
                    _data.writeString(value);
                    this.mRemote.transact(23, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int sendLargeData(long in, String agentImpl, long peerAgentId, String tag, long extra, byte[] data, boolean toBeEncrypted, int interval, int maxEncryptionBufSize, int internalBufCount, boolean greedyFlush) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int result = 0;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(in);
                    _data.writeString(agentImpl);
                    _data.writeLong(peerAgentId);
                    _data.writeString(tag);
                    _data.writeLong(extra);
                    _data.writeByteArray(data);
                    _data.writeInt(toBeEncrypted ? 1 : 0);
                    _data.writeInt(interval);
                    _data.writeInt(maxEncryptionBufSize);
                    _data.writeInt(internalBufCount);
                    _data.writeInt(greedyFlush ? 1 : 0);
                    this.mRemote.transact(24, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updatePeerSettings(long in, long peerAgentId, String property, int tcpLinger, int tid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(in);
                    _data.writeLong(peerAgentId);
                    _data.writeString(property);
                    _data.writeInt(tcpLinger);
                    _data.writeInt(tid);
                    this.mRemote.transact(25, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cancelRequest(long in, String agentImpl, long requestId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(in);
                    _data.writeString(agentImpl);
                    _data.writeLong(requestId);
                    this.mRemote.transact(26, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void nativesetAgentOptions(long transId, Bundle options) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(transId);
                    ParcelableUtils.writeParcelable(_data, options, 0);
                    this.mRemote.transact(27, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void nativeupdateOptions(long transId, Bundle options) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(transId);
                    ParcelableUtils.writeParcelable(_data, options, 0);
                    this.mRemote.transact(28, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Registers this object under the descriptor, so a queryLocalInterface lookup in the same
         * process returns it directly instead of a Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a raw binder into an IFrameworkManager. Null gives null, and a binder from this
         * process yields the local object with no parcel marshalling, while any other binder is
         * wrapped in a new Proxy.
         */
        public static IFrameworkManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // If the same-process lookup finds nothing, or finds an object of another type, the
            // code falls through to Proxy, so callers always get a working object for a non-null
            // binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IFrameworkManager)) {
                return new Proxy(obj);
            }
            return (IFrameworkManager) iin;
        }

        /**
         * The Stub is itself the binder, so it returns itself for passing to other processes.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches one incoming call. For each code, it reads arguments in the order the Proxy
         * wrote them, calls the implementation, writes a no-exception header, then writes the
         * result. It returns true for codes it handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Shared by the two boolean replies (codes 12 and 23). Only one case runs per call, so
            // it always starts at 0 and becomes 1 only when that call's result is true.
            int i = 0;
            boolean _result;
            // Every user transaction code is checked against the interface token first
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case 1:
                    // Java evaluates method arguments left to right, so these nested reads consume
                    // the parcel in written order: int, string, binder, int, binder.
                    Bundle _result2 = registerConnectionIndication(data.readInt(), data.readString(), IDeathCallback.Stub.asInterface(data.readStrongBinder()), data.readInt(), IServiceConnectionIndicationCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    // Flag 1 is the standard write-return-value hint for a Parcelable written as a
                    // method result. The null flag still comes first, so a null Bundle goes out as
                    // a single 0.
                    ParcelableUtils.writeParcelable(reply, _result2, 1);
                    _result = true;
                    break;
                case 2:
                    // createByteArray pairs with writeByteArray and returns null when the sender
                    // wrote a null array.
                    sendData(data.readLong(), data.createByteArray());
                    reply.writeNoException();
                    _result = true;
                    break;
                case 3:
                    Bundle _result3 = getAgentDetails(data.readLong(), data.readString());
                    reply.writeNoException();
                    ParcelableUtils.writeParcelable(reply, _result3, 1);
                    _result = true;
                    break;
                case 4:
                    // Both longs are read before the string, mirroring the Proxy's order. The
                    // callback is rebuilt from its binder, so calls on it travel back to the
                    // client process.
                    int _result4 = findPeerAgents(data.readLong(), data.readLong(), data.readString(), IPeerAgentCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result4);
                    _result = true;
                    break;
                case 5:
                    // The PeerAgent is read through the flag-aware helper, so a null peer from the
                    // client reaches requestAuth as null.
                    int _result5 = requestAuth(data.readLong(), data.readString(), (PeerAgent) ParcelableUtils.readParcelable(data, PeerAgent.CREATOR), IPeerAgentAuthCallback.Stub.asInterface(data.readStrongBinder()), data.readLong());
                    reply.writeNoException();
                    reply.writeInt(_result5);
                    _result = true;
                    break;
                case 6:
                    int _result6 = connectService(data.readLong(), data.readString(), (PeerAgent) ParcelableUtils.readParcelable(data, PeerAgent.CREATOR), IServiceConnectionCallback.Stub.asInterface(data.readStrongBinder()), IServiceChannelCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result6);
                    _result = true;
                    break;
                case 7:
                    // Reads long, string, PeerAgent, long, then two binders. The second long comes
                    // from between the PeerAgent and the callbacks, as the Proxy wrote it.
                    Bundle _result7 = openServiceChannel(data.readLong(), data.readString(), (PeerAgent) ParcelableUtils.readParcelable(data, PeerAgent.CREATOR), data.readLong(), IServiceConnectionCallback.Stub.asInterface(data.readStrongBinder()), IServiceChannelCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    ParcelableUtils.writeParcelable(reply, _result7, 1);
                    _result = true;
                    break;
                case 8:
                    int _result8 = sendRequest(data.readLong(), data.readString(), (PeerAgent) ParcelableUtils.readParcelable(data, PeerAgent.CREATOR), data.readLong());
                    reply.writeNoException();
                    reply.writeInt(_result8);
                    _result = true;
                    break;
                case 9:
                    int _result9 = getPeerState(data.readLong(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result9);
                    _result = true;
                    break;
                case 10:
                    Bundle _result10 = getAgentInfo(data.readLong(), data.readString());
                    reply.writeNoException();
                    ParcelableUtils.writeParcelable(reply, _result10, 1);
                    _result = true;
                    break;
                case 11:
                    int _result11 = getStatus(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(_result11);
                    _result = true;
                    break;
                case 12:
                    boolean _result12 = isAgentRegistered(data.readLong(), data.readString());
                    reply.writeNoException();
                    // Converts the boolean result to the 1/0 int that the Proxy tests for nonzero.
                    if (_result12) {
                        i = 1;
                    }
                    reply.writeInt(i);
                    _result = true;
                    break;
                case 13:
                    ResultReceiver _result13 = getStatusReceiver(data.readLong());
                    reply.writeNoException();
                    ParcelableUtils.writeParcelable(reply, _result13, 1);
                    _result = true;
                    break;
                case 14:
                    registerMsgExpCallback(data.readLong(), data.readString(), IMsgExpCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    _result = true;
                    break;
                case 15:
                    closeSession(data.readLong(), data.readString());
                    reply.writeNoException();
                    _result = true;
                    break;
                case 16:
                    // Each readInt() != 0 turns a sent 1/0 back into a boolean, and the two ints
                    // after encrypt are passed through as sent.
                    int _result14 = sendDataWithTag(data.readLong(), data.readString(), data.readString(), data.readLong(), data.createByteArray(), data.readInt() != 0, data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result14);
                    _result = true;
                    break;
                case 17:
                    updateChannelConfig(data.readLong(), data.readLong(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    _result = true;
                    break;
                case 18:
                    removeAgent(data.readLong(), data.readString());
                    reply.writeNoException();
                    _result = true;
                    break;
                case 19:
                    String _result15 = getAgentProperty(data.readLong(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(_result15);
                    _result = true;
                    break;
                case 20:
                    // Reads the payload, the encrypt flag and three trailing ints in Proxy order.
                    // The last readInt becomes the final argument.
                    int _result16 = sendMessage(data.readLong(), data.readString(), data.readLong(), data.createByteArray(), data.readInt() != 0, data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result16);
                    _result = true;
                    break;
                case 21:
                    int _result17 = getVersion();
                    reply.writeNoException();
                    reply.writeInt(_result17);
                    _result = true;
                    break;
                case 22:
                    int _result18 = getConfigValue(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result18);
                    _result = true;
                    break;
                case 23:
                    boolean _result19 = isFeatureSupported(data.readInt(), data.readString());
                    reply.writeNoException();
                    if (_result19) {
                        i = 1;
                    }
                    reply.writeInt(i);
                    _result = true;
                    break;
                case 24:
                    // Reads the two booleans at their fixed positions (seventh and eleventh) with
                    // != 0, the other values as plain reads.
                    int _result20 = sendLargeData(data.readLong(), data.readString(), data.readLong(), data.readString(), data.readLong(), data.createByteArray(), data.readInt() != 0, data.readInt(), data.readInt(), data.readInt(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(_result20);
                    _result = true;
                    break;
                case 25:
                    updatePeerSettings(data.readLong(), data.readLong(), data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    _result = true;
                    break;
                case 26:
                    cancelRequest(data.readLong(), data.readString(), data.readLong());
                    reply.writeNoException();
                    _result = true;
                    break;
                case 27:
                    // The flagged Bundle is rebuilt with Bundle.CREATOR, or passed as null when
                    // the client sent a 0 flag.
                    nativesetAgentOptions(data.readLong(), (Bundle) ParcelableUtils.readParcelable(data, Bundle.CREATOR));
                    reply.writeNoException();
                    _result = true;
                    break;
                case 28:
                    nativeupdateOptions(data.readLong(), (Bundle) ParcelableUtils.readParcelable(data, Bundle.CREATOR));
                    reply.writeNoException();
                    _result = true;
                    break;
                // Answers the system's interface-name query with the descriptor, without checking
                // a token, since this code is outside the user call range.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    _result = true;
                    break;
                default:
                    // Codes outside 1–28 and the interface query go to Binder's default handling,
                    // which decides the return value.
                    _result = super.onTransact(code, data, reply, flags);
                    break;
            }
            return _result;
        }
    }

    /**
     * Fallback implementation that makes no remote call. Void methods do nothing, and the others
     * return false, 0 or null, so a caller gets a result with no service behind it.
     */
    class Default implements IFrameworkManager {
        @Override
        public boolean isAgentRegistered(long id, String agentImpl) {
            return false;
        }

        @Override
        public void registerMsgExpCallback(long id, String agentImpl, IMsgExpCallback callback) {
        }

        @Override
        public void removeAgent(long id, String agentImpl) {
        }

        @Override
        public void closeSession(long id, String agentImpl) {
        }

        @Override
        public void nativesetAgentOptions(long id, Bundle options) {
        }

        @Override
        public void nativeupdateOptions(long id, Bundle options) {
        }

        @Override
        public void updateChannelConfig(long id, long peerAgentId, int config, int value) {
        }

        @Override
        public void sendData(long transId, byte[] data) {
        }

        @Override
        public Bundle registerConnectionIndication(int servicetype, String agentImplclass, IDeathCallback callback, int role, IServiceConnectionIndicationCallback connectionCb) {
            return null;
        }

        @Override
        public String getAgentProperty(long id, String agentImpl, String key) {
            return null;
        }

        @Override
        public Bundle getAgentInfo(long transId, String agentImpl) {
            return null;
        }

        @Override
        public int sendMessage(long id, String agentImpl, long peerAgentId, byte[] payload, boolean encrypt, int trasportId, int ackRequired, int waitTime) {
            return 0;
        }

        @Override
        public ResultReceiver getStatusReceiver(long id) {
            return null;
        }

        @Override
        public int findPeerAgents(long transId, long peerAgentId, String agentImpl, IPeerAgentCallback peerAgentCb) {
            return 0;
        }

        @Override
        public int sendRequest(long transID, String agentImpl, PeerAgent peerAgent, long requestId) {
            return 0;
        }

        /**
         * Returns null because there is no underlying binder; code that needs a real binder from
         * this object gets none.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public int getStatus(long transId) {
            return 0;
        }

        @Override
        public int sendLargeData(long id, String agentImpl, long peerAgentId, String tag, long extra, byte[] data, boolean toBeEncrypted, int interval, int maxEncryptionBufSize, int internalBufCount, boolean greedyFlush) {
            return 0;
        }

        @Override
        public int connectService(long transID, String agentImpl, PeerAgent peerAgent, IServiceConnectionCallback connectreq, IServiceChannelCallback svctransListener) {
            return 0;
        }

        @Override
        public int requestAuth(long transId, String agentImpl, PeerAgent peerAgent, IPeerAgentAuthCallback authReqCb, long id) {
            return 0;
        }

        @Override
        public int sendDataWithTag(long transID, String agentImpl, String tag, long peerAgentId, byte[] payload, boolean encrypt, int trasportId, int ackRequired) {
            return 0;
        }

        @Override
        public int getVersion() {
            return 0;
        }

        @Override
        public boolean isFeatureSupported(int what, String value) {
            return false;
        }

        @Override
        public Bundle getAgentDetails(long id, String agentImpl) {
            return null;
        }

        @Override
        public int getConfigValue(int what) {
            return 0;
        }

        @Override
        public void cancelRequest(long id, String agentImpl, long requestId) {
        }

        @Override
        public int getPeerState(long transId, String agentImpl) {
            return 0;
        }

        @Override
        public Bundle openServiceChannel(long id, String agentImpl, PeerAgent peerAgent, long transID, IServiceConnectionCallback connectreq, IServiceChannelCallback svctransListener) {
            return null;
        }

        @Override
        public void updatePeerSettings(long id, long peerAgentId, String property, int tcpLinger, int tid) {
        }
    }
}
