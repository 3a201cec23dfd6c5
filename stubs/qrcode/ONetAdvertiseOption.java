// Stand-in for the ONet SDK's advertise options (outside code, not served by a registry). Only the
// type the client passes is here.
package qrcode;

public class ONetAdvertiseOption {
}
