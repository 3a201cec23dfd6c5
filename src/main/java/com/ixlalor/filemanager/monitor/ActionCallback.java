/*
 * Callback contract for a plain action, an indexed action, and an on/off toggle.
 */
package com.ixlalor.filemanager.monitor;

public interface ActionCallback {
    void onAction();
    void onActionAt(int index);
    void onToggle(boolean state);
}
