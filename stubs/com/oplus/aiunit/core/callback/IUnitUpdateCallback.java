// Stand-in for the AI unit SDK's callback for updates of an AI unit (outside code, not served by a
// registry). The AI unit service that would call it is not on this device; only the type is here.
package com.oplus.aiunit.core.callback;

public interface IUnitUpdateCallback {
}
