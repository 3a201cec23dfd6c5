/*
 * Turns a DisplayDeviceMessage, either already parsed or given as raw protobuf bytes, into the
 * public DisplayDevice model. The numeric state, account-state and discovery-strategy fields are
 * resolved with forNumber and replaced by UNRECOGNIZED when unknown. They are then passed to the
 * shared converters, so an unknown code yields a fallback value instead of an exception.
 * Device-type codes follow the same table as ConnectionServiceClientsImplKt.
 */
package com.oplus.pantaconnect.sdk.connectionservice.connection;

import proto.AccountStateBuffer;
import proto.DeviceStateBuffer;
import proto.DisplayDeviceMessage;
import proto.DragDataInfo;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.oplus.pantaconnect.sdk.DeviceType;
import com.oplus.pantaconnect.sdk.connection.ConnectionType;
import com.oplus.pantaconnect.sdk.discovery.DiscoveryStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;

public final class DisplayDeviceExtension {
    /**
     * Copies of the codes in ConnectionServiceClientsImplKt; toMajor here and major there must
     * return the same numbers.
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

    public static final DisplayDevice toDisplayDevice(DisplayDeviceMessage displayDeviceMessage) {
        String name = displayDeviceMessage.getName();
        String address = displayDeviceMessage.getAddress();
        // Unknown class codes, for example 2 or 9, become UNSPECIFIED.
        DeviceType deviceType = ConnectionServiceClientsImplKt.toDeviceType(displayDeviceMessage.deviceType);
        String modelId = displayDeviceMessage.getModelId();
        String ip = displayDeviceMessage.getIp();
        // forNumber returns null for a number outside the enum, so the UNRECOGNIZED substitute is
        // needed; toExternalType then returns DISCOVERED for it.
        DeviceStateBuffer forNumber = DeviceStateBuffer.forNumber(displayDeviceMessage.state);
        if (forNumber == null) {
            forNumber = DeviceStateBuffer.UNRECOGNIZED;
        }
        DeviceState externalType = DeviceStateKt.toExternalType(forNumber);
        // Uses the same null-to-UNRECOGNIZED step. What AccountStateKt returns for UNRECOGNIZED is
        // decided in that class.
        AccountStateBuffer forNumber2 = AccountStateBuffer.forNumber(displayDeviceMessage.accountState);
        if (forNumber2 == null) {
            forNumber2 = AccountStateBuffer.UNRECOGNIZED;
        }
        AccountState externalType2 = AccountStateKt.toExternalType(forNumber2);
        boolean isOnline = displayDeviceMessage.isOnline;
        int pairedCount = displayDeviceMessage.pairedCount;
        Iterable iterable = displayDeviceMessage.connectTypes;
        Collection arrayList = new ArrayList();
        // Each code is an ordinal index into ConnectionType.values(); an out-of-range code is
        // skipped so the rest of the device still converts.
        for (Integer connectType : (Iterable<Integer>) iterable) {
            int code = connectType.intValue();
            ConnectionType connectionType = code >= 0 && code < ConnectionType.values().length ? ConnectionType.values()[code] : null;
            if (connectionType != null) {
                arrayList.add(connectionType);
            }
        }
        int rank = displayDeviceMessage.rank;
        // An unknown strategy number becomes UNRECOGNIZED, which toDiscoveryStrategy maps to BLE.
        DragDataInfo forNumber3 = DragDataInfo.forNumber(displayDeviceMessage.discoveryStrategy);
        if (forNumber3 == null) {
            forNumber3 = DragDataInfo.UNRECOGNIZED;
        }
        // The arguments are positional: ip comes before the state, and modelId comes after rank.
        // Reordering DisplayDevice's constructor parameters requires this call to change too.
        return new DisplayDevice(name, address, deviceType, ip, externalType, externalType2, isOnline, pairedCount, (List) arrayList, rank, modelId, ConnectionServiceClientsImplKt.toDiscoveryStrategy(forNumber3));
    }

    /**
     * Throws InvalidProtocolBufferException on malformed bytes before any field conversion runs.
     */
    public static final DisplayDevice toDisplayDeviceFromByteString(ByteString byteString) throws InvalidProtocolBufferException {
        return toDisplayDevice(DisplayDeviceMessage.parseFrom(byteString));
    }

    /**
     * Parses raw bytes through the message's parser and then shares the same conversion; malformed
     * input throws before conversion.
     */
    public static final DisplayDevice toDisplayDevice(byte[] bArr) throws InvalidProtocolBufferException {
        return toDisplayDevice((DisplayDeviceMessage) ((Parser) DisplayDeviceMessage.PARSER).parseFrom(bArr));
    }

    /**
     * Uses the same table as ConnectionServiceClientsImplKt.major; for example, TV gives 5 and
     * UNSPECIFIED gives -82.
     */
    public static final int toMajor(DeviceType deviceType) {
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
}
