/*
 * Gives access to the selected paths and the current path, ends selection mode, and handles drag
 * events.
 */
package app.callback;

import android.view.DragEvent;

import java.util.ArrayList;

public interface ListActionCallback {
  void exitSelectionMode();

  ArrayList getSelectedPaths();

  String getCurrentPath();

  Boolean onDrag(DragEvent event);
}
