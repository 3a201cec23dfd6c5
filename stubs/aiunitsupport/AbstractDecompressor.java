// Stand-in for the AI unit SDK's state monitor of an invoked unit (outside code, not served by a
// registry). Only the type is here.
package aiunitsupport;

public abstract class AbstractDecompressor {
}
