// Stand-in for the synergy SDK's file entry (outside code, not served by a registry): a file the
// connected screen opened, or one sent to it, by its name.
package device;

public class RemoteFile {
    public String name;

    public RemoteFile(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "RemoteFile{" + name + "}";
    }
}
