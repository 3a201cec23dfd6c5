// Stand-in for the synergy SDK's file entry (outside code, not served by a registry): a file the
// connected screen opened, or one sent to it, by its name, size, content uri and type.
package device;

import android.net.Uri;

public class RemoteFile {
    public String name;
    public long size;
    public Uri uri;
    public String type;

    public RemoteFile() {
    }

    public RemoteFile(String name) {
        this.name = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "RemoteFile{" + name + "}";
    }
}
