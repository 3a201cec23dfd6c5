// Stand-in for the synergy SDK's file query (outside code, not served by a registry): what the
// connected screen asks the app's file list for.
package device;

public class FileQuery {
    public String path;

    public FileQuery(String path) {
        this.path = path;
    }
}
