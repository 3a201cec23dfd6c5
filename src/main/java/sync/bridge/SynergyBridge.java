/*
 * Declares no members of its own; it only extends BrowserCallbacks.
 */
package sync.bridge;

import filemanager.navigation.BrowserCallbacks;

public interface SynergyBridge extends BrowserCallbacks {
}
