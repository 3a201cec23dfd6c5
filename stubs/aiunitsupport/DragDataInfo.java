// Stand-in for the AI unit SDK's configuration handed to its service manager at initialization
// (outside code, not served by a registry). Only the type is here.
package aiunitsupport;

public class DragDataInfo {
}
