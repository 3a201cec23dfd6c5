// Stand-in for the capability service client SDK's client settings (outside code, not served by a
// registry): handed to a client builder; no member is read.
package tj;

public class ClientSettings {
}
