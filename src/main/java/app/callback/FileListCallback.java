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
