/*
 * Supplies how many items are currently selected.
 */
package app.callback;

public interface SelectionCountProvider {
  int getSelectionCount();
}
