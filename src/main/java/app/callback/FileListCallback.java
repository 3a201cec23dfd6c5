package app.callback;

import java.util.ArrayList;
import java.util.List;

public interface FileListCallback {
  void onPathNavigated(String query);

  boolean isLoading();

  void onRefreshed();

  void onItemsInserted(int insCount, List insertedItems);

  void onItemCountChanged(int totalSize);

  void onFilesLoaded(ArrayList displayList);

  /** The file controller's name of onItemCountChanged: asks for a destination folder for the action with this code. */
  default void showSelectPathDialog(int code) {
    onItemCountChanged(code);
  }

  /** The file controller's name of onFilesLoaded: opens the add-label panel for these files. */
  default void showAddLabelDialog(ArrayList files) {
    onFilesLoaded(files);
  }

  default void onHeaderChanged(int headerIndex, String faceList) {
    DefaultImpls.onHeaderChanged(this, headerIndex, faceList);
  }

  /**
   * Holds static default bodies that implementations can delegate to instead of writing their own.
   */
  abstract class DefaultImpls {

    // Default body of onHeaderChanged: does nothing.
    public static void onHeaderChanged(FileListCallback callback, int headerIndex, String faceList) {
    }
  }
}
