package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A thumbnail a remote device made for one of its files: the thumbnail, the file's path on the
 * device, and the result code of making it.
 */
public class RemoteThumbnailInfo implements Parcelable {
    public String thumbnail;
    public String path;
    public int resultCode;

    public RemoteThumbnailInfo() {
    }

    protected RemoteThumbnailInfo(Parcel in) {
        thumbnail = in.readString();
        path = in.readString();
        resultCode = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(thumbnail);
        dest.writeString(path);
        dest.writeInt(resultCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RemoteThumbnailInfo> CREATOR = new Creator<RemoteThumbnailInfo>() {
        @Override
        public RemoteThumbnailInfo createFromParcel(Parcel in) {
            return new RemoteThumbnailInfo(in);
        }

        @Override
        public RemoteThumbnailInfo[] newArray(int size) {
            return new RemoteThumbnailInfo[size];
        }
    };
}
