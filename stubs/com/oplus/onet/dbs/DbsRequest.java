// Stand-in for the ONet SDK's data-bus service request (outside code, not served by a registry).
// Only the type the client passes is here.
package com.oplus.onet.dbs;

public class DbsRequest {
}
