/*
 * Carries the options of a QR code request as a Parcelable. writeToParcel flattens five fields,
 * and the constructor rebuilds them from a Parcel through readFromParcel. The only constructor
 * takes a Parcel, so instances come from CREATOR or from a direct parcel read.
 */
package qrcode;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.oplus.onet.OnetLog;

public class QrCodeRequestOption implements Parcelable {
    /**
     * Android finds this static field by name when unmarshalling. newArray only allocates an array
     * of nulls.
     */
    public static final Parcelable.Creator<QrCodeRequestOption> CREATOR;
    public Bundle mExtraData;
    public String mProtocolType;
    public String mConnectType;
    public int mDeviceType;
    public String mModelId;

    static {
        CREATOR = new Parcelable.Creator() {
            public final QrCodeRequestOption createFromParcel(Parcel parcel) {
                return new QrCodeRequestOption(parcel);
            }

            public final QrCodeRequestOption[] newArray(int size) {
                return new QrCodeRequestOption[size];
            }
        };
    }

    public QrCodeRequestOption(Parcel parcel) {
        super();
        this.readFromParcel(parcel);
    }

    /**
     * Reads must follow the exact order and types of writeToParcel: string, string, int, string,
     * Bundle. Swapping any two lines shifts every later value.
     */
    public void readFromParcel(Parcel parcel) {
        this.mProtocolType = parcel.readString();
        this.mConnectType = parcel.readString();
        this.mDeviceType = parcel.readInt();
        this.mModelId = parcel.readString();
        this.mExtraData = parcel.readBundle();
    }

    public int describeContents() {
        return 0;
    }

    public String toString() {
        StringBuilder builder = OnetLog.newBuilder("QrCodeRequestOption{mProtocolType=");
        builder.append(this.mProtocolType);
        builder.append(", mConnectType=");
        builder.append(this.mConnectType);
        builder.append(", mDeviceType=");
        builder.append(this.mDeviceType);
        builder.append(", mModelId=");
        builder.append(this.mModelId);
        builder.append(", mExtraData=");
        builder.append(this.mExtraData);
        builder.append('}');
        return builder.toString();
    }

    /**
     * flags is ignored. The Bundle goes last, to match readFromParcel.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mProtocolType);
        dest.writeString(this.mConnectType);
        dest.writeInt(this.mDeviceType);
        dest.writeString(this.mModelId);
        dest.writeBundle(this.mExtraData);
    }
}
