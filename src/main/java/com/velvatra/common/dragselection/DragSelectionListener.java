/*
 * Marker interface with no methods; implementing it adds no behavior.
 */
package com.velvatra.common.dragselection;

public interface DragSelectionListener {
}
