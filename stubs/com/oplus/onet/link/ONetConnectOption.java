// Stand-in for the ONet SDK's connect options (outside code, not served by a registry). Only the
// type the client passes is here.
package com.oplus.onet.link;

public class ONetConnectOption {
}
