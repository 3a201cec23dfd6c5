// Stand-in for the ONet SDK's response record (outside code, not served by a registry), the type a
// response query of the ONet service returns. Only the type is used.
package response;

public class ONetResponse {
}
