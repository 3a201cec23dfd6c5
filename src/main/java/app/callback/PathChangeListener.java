/*
 * Receives a new path or URI whenever the location changes.
 */
package app.callback;

public interface PathChangeListener {
  void onPathChanged(String pathOrUri);
}
