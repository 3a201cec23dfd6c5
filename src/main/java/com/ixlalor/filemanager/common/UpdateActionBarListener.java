package com.ixlalor.filemanager.common;

/**
 *  responding the specified state to update ActionBar
 *  for back press or others through this interface
 *  to response for special scene.
 */
public interface UpdateActionBarListener {
    void updateMenu();
    void updateTitle(int mode);
    void updateSelect(boolean isAll);
}
