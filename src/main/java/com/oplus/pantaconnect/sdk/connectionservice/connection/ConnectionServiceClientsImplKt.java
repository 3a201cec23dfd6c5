/*
 * Converts between the SDK's public option and result types and the protobuf messages and enums
 * used to talk to the connection service, in both directions. Outgoing requests go through the two
 * toParams methods, which call the private enum mappers and major() to fill an AdvertiseParams or
 * QrCodeRequestParams builder and stamp it with the calling process id. Incoming replies go
 * through toDisplayDeviceList and toDeviceConnectionList, which convert each element in order.
 * DisplayDeviceExtension handles single devices and calls back into toDeviceType and
 * toDiscoveryStrategy. The MAJOR_CLASS codes are repeated in DisplayDeviceExtension and must stay
 * equal there for device types to survive a round trip.
 */
package com.oplus.pantaconnect.sdk.connectionservice.connection;

import android.os.Process;

import proto.AdvConnectTypeBuffer;
import proto.AdvertiseParams;
import proto.DisplayDeviceList;
import proto.DisplayDeviceMessage;
import proto.DragDataInfo;
import proto.GlobalAdvertiseMode;
import proto.GlobalAdvertiseType;

import com.oplus.pantaconnect.connection.GlobalDeviceConnectionItem;
import com.oplus.pantaconnect.connection.GlobalDeviceConnections;
import com.oplus.pantaconnect.connection.QrCodeRequestParams;
import com.oplus.pantaconnect.sdk.DeviceType;
import com.oplus.pantaconnect.sdk.connection.ConnectionType;
import com.oplus.pantaconnect.sdk.discovery.DiscoveryStrategy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;

public final class ConnectionServiceClientsImplKt {
    public static final String P2P_PHYSICAL_SUPPORT_CODE = "P2P_PHYSICAL_SUPPORT_CODE";
    public static final String P2P_PHYSICAL_SUPPORT_STATE = "P2P_PHYSICAL_SUPPORT_STATE";
    private static final String GLOBAL_DEVICE_SYSTEM_SERVICE_ID = "com.oplus.pantaconnect.globaldevice.discovery";
    private static final String GLOBAL_DEVICE_LISTENER_ID = "com.oplus.pantaconnect.globaldevice.listener";
    private static final String DEVICE_DISCOVERY_EXTENSION_TYPE = "device-discovery-sdk-extension-v1";
    private static final String P2P_PHYSICAL_EVENT_LISTENER_ID = "p2p-physical-event-listener";
    private static final int P2P_PHYSICAL_EVENT_TYPE_CONNECT = 1;
    private static final int P2P_PHYSICAL_EVENT_TYPE_DISCONNECT = 2;
    private static final int UNKNOWN = -1;
    /**
     * Integer device-class codes written by major() and read back by toDeviceType(), so both
     * methods must agree with these values. Codes 2 and 9 have no DeviceType and read back as
     * UNSPECIFIED.
     */
    private static final int MAJOR_CLASS_SMART_WATCH = 1;
    private static final int MAJOR_CLASS_TWS_HEADPHONES = 3;
    private static final int MAJOR_CLASS_NECK_MOUNTED_HEADPHONES = 4;
    private static final int MAJOR_CLASS_SMART_TV = 5;
    private static final int MAJOR_CLASS_COMPUTER = 6;
    private static final int MAJOR_CLASS_BRACELET = 7;
    private static final int MAJOR_CLASS_MOBILE_PHONE = 8;
    private static final int MAJOR_CLASS_PAD = 10;
    private static final int MAJOR_CLASS_ALL = 0;
    private static final int MAJOR_CLASS_UNKNOWN = -82;

    /**
     * Each call builds a new ConnectionServiceClientsImpl; no instance is cached here.
     */
    public static final ConnectionServiceClients createConnectionServiceClients() {
        return new ConnectionServiceClientsImpl(null, 1, null);
    }

    /**
     * Maps each ReconnectType to the same-named AdvConnectTypeBuffer constant. The default branch
     * is reached only by a ReconnectType constant that has no case here, and it then throws; a
     * null argument throws NullPointerException from the switch.
     */
    private static final AdvConnectTypeBuffer toInternalGlobalReconnectType(ReconnectType reconnectType) {
        switch (reconnectType) {
            case DIALOG_CUSTOM:
                return AdvConnectTypeBuffer.DIALOG_CUSTOM;
            case DIALOG_ALL:
                return AdvConnectTypeBuffer.DIALOG_ALL;
            case SILENT_CUSTOM:
                return AdvConnectTypeBuffer.SILENT_CUSTOM;
            case SILENT_ALL:
                return AdvConnectTypeBuffer.SILENT_ALL;
            case DIALOG_RECENT:
                return AdvConnectTypeBuffer.DIALOG_RECENT;
            case SILENT_RECENT:
                return AdvConnectTypeBuffer.SILENT_RECENT;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * One-to-one mapping by name; an AdvertiseMode without a case throws
     * NoWhenBranchMatchedException.
     */
    private static final GlobalAdvertiseMode toInternalGlobalAdvertiseMode(AdvertiseMode advertiseMode) {
        switch (advertiseMode) {
            case LOW_LATENCY:
                return GlobalAdvertiseMode.LOW_LATENCY;
            case BALANCED:
                return GlobalAdvertiseMode.BALANCED;
            case LOW_POWER:
                return GlobalAdvertiseMode.LOW_POWER;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Forward direction of the discovery strategy mapping. Unlike toDiscoveryStrategy, which falls
     * back to BLE, this direction throws on a value it has no case for, so a new DiscoveryStrategy
     * constant needs a case in both methods.
     */
    public static final DragDataInfo toInternalGlobalDiscoveryStrategy(DiscoveryStrategy discoveryStrategy) {
        switch (discoveryStrategy) {
            case BLE:
                return DragDataInfo.BLE;
            case NSD:
                return DragDataInfo.NSD;
            case RTC:
                return DragDataInfo.RTC;
            case AUTO:
                return DragDataInfo.AUTO;
            case BASED_CONNECT:
                return DragDataInfo.BASED_CONNECT;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * One-to-one mapping by name; an unlisted AdvertiseType throws instead of defaulting.
     */
    private static final GlobalAdvertiseType toInternalGlobalAdvertiseType(AdvertiseType advertiseType) {
        switch (advertiseType) {
            case DISCOVERY_MODEL_ID:
                return GlobalAdvertiseType.DISCOVERY_MODEL_ID;
            case FAST_PAIR_MODEL_ID:
                return GlobalAdvertiseType.FAST_PAIR_MODEL_ID;
            case FAST_PAIR_ACCOUNT:
                return GlobalAdvertiseType.FAST_PAIR_ACCOUNT;
            case FAST_PAIR_DEVICE_ID:
                return GlobalAdvertiseType.FAST_PAIR_DEVICE_ID;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * The connect type is used as an ordinal into ConnectionType.values(), so it must lie in
     * 0..length-1 or indexing throws ArrayIndexOutOfBoundsException. The channel type is matched
     * by ChannelType.getType() rather than by ordinal, and the first match wins.
     */
    public static final GlobalDeviceConnectionInfo toInfo(GlobalDeviceConnectionItem item) {
        ConnectionType connectionType = ConnectionType.values()[item.getConnectType()];
        for (ChannelType channelType : ChannelType.values()) {
            if (channelType.getType() == item.getChannelType()) {
                return new GlobalDeviceConnectionInfo(connectionType, channelType, item.getAddress(), item.getIp(), item.getSsid());
            }
        }
        // Reached only when no ChannelType has the item's channel code, so one unknown channel
        // aborts the whole toDeviceConnectionList conversion.
        throw new NoSuchElementException("Array contains no element matching the predicate.");
    }

    /**
     * Inverse of toDeviceType for every constant. For example, PAD gives 10 and toDeviceType(10)
     * gives PAD; UNSPECIFIED gives -82, which toDeviceType also maps to UNSPECIFIED because -82 is
     * not one of its listed codes.
     */
    public static final int major(DeviceType deviceType) {
        switch (deviceType) {
            case ALL:
                return MAJOR_CLASS_ALL;
            case SMART_WATCH:
                return MAJOR_CLASS_SMART_WATCH;
            case TWS_HEADPHONES:
                return MAJOR_CLASS_TWS_HEADPHONES;
            case NECK_MOUNTED_HEADPHONES:
                return MAJOR_CLASS_NECK_MOUNTED_HEADPHONES;
            case TV:
                return MAJOR_CLASS_SMART_TV;
            case PC:
                return MAJOR_CLASS_COMPUTER;
            case BRACELET:
                return MAJOR_CLASS_BRACELET;
            case PHONE:
                return MAJOR_CLASS_MOBILE_PHONE;
            case PAD:
                return MAJOR_CLASS_PAD;
            case UNSPECIFIED:
                return MAJOR_CLASS_UNKNOWN;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Compares the code with each constant in turn and returns on the first equal one. Any other
     * integer, including negatives, yields UNSPECIFIED rather than throwing, so an unknown class
     * never makes a device conversion fail.
     */
    public static final DeviceType toDeviceType(int major) {
        if (major != MAJOR_CLASS_ALL) {
            if (major != MAJOR_CLASS_SMART_WATCH) {
                if (major != MAJOR_CLASS_TWS_HEADPHONES) {
                    if (major != MAJOR_CLASS_NECK_MOUNTED_HEADPHONES) {
                        if (major != MAJOR_CLASS_SMART_TV) {
                            if (major != MAJOR_CLASS_COMPUTER) {
                                if (major != MAJOR_CLASS_BRACELET) {
                                    if (major != MAJOR_CLASS_MOBILE_PHONE) {
                                        if (major == MAJOR_CLASS_PAD) {
                                            return DeviceType.PAD;
                                        }
                                        return DeviceType.UNSPECIFIED;
                                    }
                                    return DeviceType.PHONE;
                                }
                                return DeviceType.BRACELET;
                            }
                            return DeviceType.PC;
                        }
                        return DeviceType.TV;
                    }
                    return DeviceType.NECK_MOUNTED_HEADPHONES;
                }
                return DeviceType.TWS_HEADPHONES;
            }
            return DeviceType.SMART_WATCH;
        }
        return DeviceType.ALL;
    }

    /**
     * Inverse of toInternalGlobalDiscoveryStrategy for the five constants both enums share.
     */
    public static final DiscoveryStrategy toDiscoveryStrategy(DragDataInfo strategy) {
        switch (strategy) {
            case BLE:
                return DiscoveryStrategy.BLE;
            case NSD:
                return DiscoveryStrategy.NSD;
            case RTC:
                return DiscoveryStrategy.RTC;
            case AUTO:
                return DiscoveryStrategy.AUTO;
            case BASED_CONNECT:
                return DiscoveryStrategy.BASED_CONNECT;
            default:
                // Unrecognized values fall back to BLE
                return DiscoveryStrategy.BLE;
        }
    }

    /**
     * Converts each proto device in list order. The ArrayList is presized to the source size, or
     * to 10 if the source is not a Collection, and an empty source gives an empty list.
     */
    public static final List<DisplayDevice> toDisplayDeviceList(DisplayDeviceList displayDeviceList) {
        Iterable devices = displayDeviceList.devices;
        ArrayList<DisplayDevice> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(devices, 10));
        for (DisplayDeviceMessage message : (Iterable<DisplayDeviceMessage>) devices) {
            arrayList.add(DisplayDeviceExtension.toDisplayDevice(message));
        }
        return arrayList;
    }

    /**
     * Follows the same pattern as toDisplayDeviceList. Any exception from toInfo propagates, so no
     * partial list is returned.
     */
    public static final List<GlobalDeviceConnectionInfo> toDeviceConnectionList(GlobalDeviceConnections globalDeviceConnections) {
        Iterable dataList = globalDeviceConnections.getDataList();
        ArrayList<GlobalDeviceConnectionInfo> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(dataList, 10));
        for (GlobalDeviceConnectionItem item : (Iterable<GlobalDeviceConnectionItem>) dataList) {
            arrayList.add(toInfo(item));
        }
        return arrayList;
    }

    /**
     * Fills a fresh builder from the default instance, so every field not set here keeps its proto
     * default. The session id comes from the caller rather than from the options.
     */
    public static final AdvertiseParams toParams(DeviceAdvertisingOptions deviceAdvertisingOptions, String str) {
        AdvertiseParams.Builder newBuilder = AdvertiseParams.DEFAULT_INSTANCE.toBuilder();
        newBuilder.setSessionId(str);
        // The connect type goes through AdvConnectTypeKt and is stored as that result's integer
        // type, not as an enum.
        newBuilder.setConnectType(AdvConnectTypeKt.toAdvConnectType(deviceAdvertisingOptions.getConnectType()).getType());
        newBuilder.setType(toInternalGlobalAdvertiseType(deviceAdvertisingOptions.getAdvertiseType()));
        newBuilder.setMode(toInternalGlobalAdvertiseMode(deviceAdvertisingOptions.getAdvertiseMode()));
        newBuilder.setDurationMillis(deviceAdvertisingOptions.getDurationMillis());
        newBuilder.setGattSlow(deviceAdvertisingOptions.isGattSlow());
        newBuilder.setHide(deviceAdvertisingOptions.getHide());
        newBuilder.setAdvConnectType(toInternalGlobalReconnectType(deviceAdvertisingOptions.getReconnectType()));
        newBuilder.setDragData(toInternalGlobalDiscoveryStrategy(deviceAdvertisingOptions.getDiscoveryStrategy()));
        // The device type is written as its major() code; for example, PHONE becomes 8.
        newBuilder.setDeviceMinorType(major(deviceAdvertisingOptions.getDeviceType()));
        newBuilder.setPrimaryInterest(deviceAdvertisingOptions.getModelId());
        newBuilder.setOnlyPair(deviceAdvertisingOptions.isOnlyPairConnect());
        // Receives the current process id as a decimal string; for example, pid 4321 becomes
        // "4321".
        newBuilder.setPackageName(String.valueOf(Process.myPid()));
        // Reconnect device ids are appended in the list's iteration order. Because the builder
        // starts from the default instance, an empty list leaves this repeated field empty.
        Iterator<String> it = deviceAdvertisingOptions.getReconnectDeviceIdList().iterator();
        while (it.hasNext()) {
            newBuilder.addPairList(it.next());
        }
        return newBuilder.build();
    }

    /**
     * Handles only the two P2P connect-params types; any other value throws.
     */
    private static final QrCodeRequestParams.InternalQrCodeType toInternalType(QrCodeType qrCodeType) {
        switch (qrCodeType) {
            case CONNECT_PARAMS_P2P_MAC:
                return QrCodeRequestParams.InternalQrCodeType.CONNECT_PARAMS_P2P_MAC;
            case CONNECT_PARAMS_P2P_BT_MAC:
                return QrCodeRequestParams.InternalQrCodeType.CONNECT_PARAMS_P2P_BT_MAC;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Uses the same device-type encoding and pid stamping as the advertising toParams, built in
     * one chain. The QR type must be one of the two that toInternalType handles.
     */
    static final QrCodeRequestParams toParams(QrCodeRequestOption qrCodeRequestOption) {
        return QrCodeRequestParams.newBuilder().setQrCodeType(toInternalType(qrCodeRequestOption.getQrCodeType())).setDeviceType(major(qrCodeRequestOption.getDeviceType())).setModelId(qrCodeRequestOption.getModelId()).setPid(String.valueOf(Process.myPid())).build();
    }
}
