// Stand-in for the accessory framework SDK's peer agent: the agent on a connected accessory that
// the app talks to, sent to the framework service by its id.
package com.heytap.accessory.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class PeerAgent implements Parcelable {
    private final String agentId;

    public PeerAgent(String agentId) {
        this.agentId = agentId;
    }

    public String getAgentId() {
        return agentId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(agentId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PeerAgent> CREATOR = new Creator<PeerAgent>() {
        @Override
        public PeerAgent createFromParcel(Parcel in) {
            return new PeerAgent(in.readString());
        }

        @Override
        public PeerAgent[] newArray(int size) {
            return new PeerAgent[size];
        }
    };
}
