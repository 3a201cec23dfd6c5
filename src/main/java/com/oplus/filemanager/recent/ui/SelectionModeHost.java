/*
 * Implemented by hosts that report a boolean mode flag through one method.
 */
package com.oplus.filemanager.recent.ui;

/**
 * 用于识别是否处于多选模式状态
 */

public interface SelectionModeHost {
    boolean isSelectionMode();
}
