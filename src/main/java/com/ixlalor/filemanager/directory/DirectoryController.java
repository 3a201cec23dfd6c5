/*
 * Shows the contents of the directory that the shared DirectoryHistory marks as current by listing
 * it on a background executor and feeding the result into a DirectoryAdapter bound to a list view.
 * A listing is started by startLoadTask (directly or through the delayed scheduleReload), by a
 * history change or by a swipe refresh. Each finished LoadFileTask reports back through
 * applyListIfCurrent or handleLoadedFiles, which hide the progress indicators, reconcile an
 * edit-mode selection and pass the list to applyList. Scroll positions are kept per directory and
 * restored once when a different directory comes back into view. bindViews, resetAdapter and
 * setListeners must run first, because most other methods dereference the views and adapter they
 * set.
 */
package com.ixlalor.filemanager.directory;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.CropParams;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.item.FolderItem;
import com.ixlalor.filemanager.monitor.ActionCallback;
import com.ixlalor.filemanager.monitor.DirectoryHistory;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.task.CancelableBitmapTask;
import com.ixlalor.filemanager.task.UpdateSelectFilesTask;
import com.ixlalor.filemanager.view.SpringListView;
import com.ixlalor.filemanager.view.SpringRelativeLayout;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.FileOpener;
import com.ixlalor.filemanager.util.GoogleDriveKt;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.OperationUtils;
import com.ixlalor.filemanager.util.SortOrder;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.lib.app.GestureBarApplication;
import com.ixlalor.smart.ui.util.AppConstants;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DirectoryController {
  private final Context context;
  private final DirectoryHistory pathHistory;
  private final Handler handler;

  private final ModeController modeManager;
  private final ActionCallback toolbarController;

  /**
   * First visible row per directory, saved when leaving a directory or entering edit mode; an
   * entry is removed once it has been restored.
   */
  private final Map<CropParams, Integer> scrollPositions = new HashMap<>();

  private SpringListView listView;
  private DirectoryAdapter adapter;
  private SwipeRefreshLayout refreshLayout;
  private View emptyView;
  /**
   * Two independent task slots: starting a load cancels only an earlier load, and starting a
   * refresh cancels only an earlier refresh; stopLoading cancels both.
   */
  private LoadFileTask loadTask;
  private LoadFileTask refreshTask;
  /**
   * True means a saved position may be restored; a swipe refresh sets it false so the next
   * restoreScrollPosition jumps to the top instead, which then sets it back to true.
   */
  private boolean restoreScroll = true;
  private ProgressBar progressBar;
  /**
   * Gates startLoadTask only; startRefreshTask and the history-change reload ignore it.
   */
  private boolean loadEnabled = true;

  public DirectoryController(
      Context context,
      Handler handler,
      DirectoryHistory pathHistory,
      ModeController modeManager,
      ActionCallback toolbarController) {
    this.context = context;
    this.handler = handler;
    this.pathHistory = pathHistory;
    this.modeManager = modeManager;
    this.toolbarController = toolbarController;
  }

  /**
   * For a file with a path, names the parent folder in a query string, e.g. "/a/b/c.txt" gives
   * "category=directory&path=/a/b"; directories and items without a path give an empty string.
   */
  private String buildCategoryUri(@NonNull FileItem fileItem) {
    String categoryUri = "";
    if (!fileItem.isDirectory() && !TextUtils.isEmpty(fileItem.path)) {
      File file = new File(fileItem.path);
      categoryUri = "category=directory" + "&path=" + file.getParent();
    }
    return categoryUri;
  }

  /**
   * Holds the controller only weakly, so a running listing does not keep it reachable, and passes
   * its CancellationSignal into the listing calls so cancelScan can stop them.
   */
  private static class LoadFileTask extends AsyncTask<CropParams, Void, ArrayList<FileItem>> {
    private final Context context;
    private final WeakReference<DirectoryController> weakController;
    private CancellationSignal signal = new CancellationSignal();
    /**
     * Left empty for document-provider listings; onPostExecute uses that to decide whether the
     * result must first be checked against the current directory.
     */
    private String scanPath = "";

    public LoadFileTask(Context context, DirectoryController dirController) {
      this.context = context;
      this.weakController = new WeakReference<>(dirController);
    }

    // Keeps one item per name; the source list is cleared afterwards.
    private ArrayList<FileItem> removeDuplicates(ArrayList<FileItem> filter) {
      ArrayList<FileItem> fileItems = new ArrayList<>();
      if (!(filter == null || filter.size() == 0)) {
        // Where names repeat, the later item replaces the earlier one in the map, and the result
        // follows the map's key order rather than the input order.
        Map<String, FileItem> map = new HashMap<>();
        for (FileItem fileItem : filter) {
          map.put(fileItem.name, fileItem);
        }
        Set<String> keys = map.keySet();
        for (String key : keys) {
          fileItems.add(map.get(key));
        }
        filter.clear();
        map.clear();
      }
      return fileItems;
    }

    @Override
    protected ArrayList<FileItem> doInBackground(CropParams... params) {
      Logger.logInfo("DirectoryShow-LoadFileTask doInBackground start ");
      ArrayList<FileItem> result = new ArrayList<>();

      // If cancelScan ran before the task started, nothing is listed and an empty list is
      // returned.
      if (!signal.isCanceled()) {
        boolean isScanHidden = SharePreferenceUtil.isShowHiddenFiles(context);

        // CropParams without a path are listed through the document provider, using their
        // authority and documentId to build the child-documents URI; a null argument leaves the
        // result empty.
        if (params[0] == null || TextUtils.isEmpty(params[0].path)) {
          if (params[0] != null) {
            Uri uri = DocumentsContract.buildChildDocumentsUri(params[0].authority, params[0].documentId);
            result = FileOperations.listFilesFromProvider(context, uri, !isScanHidden, signal);
          }
        } else {
          scanPath = params[0].path;
          Logger.logInfo("DirectoryShow-LoadFileTask set scanPath ");
          result = FileOperations.listFiles(context, params[0].path, isScanHidden, signal);
          result = removeDuplicates(result);

          // Above Android Q, every item from a path listing also gets a provider authority and a
          // documentId joined from the first two parts that splitVolumePath returns, as
          // "part0:part1".
          if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            for (FileItem item : result) {
              String[] root = StorageUtil.splitVolumePath(GestureBarApplication.getAppContext(), item.path);
              item.authority = StorageUtil.getAuthority(GestureBarApplication.getAppContext(), item.path);
              item.documentId = root[0] + ":" + root[1];
            }
          }
        }
      }
      Logger.logInfo("DirectoryShow-LoadFileTask doInBackground end ");
      return result;
    }

    public void cancelScan() {
      signal.cancel();
    }

    @Override
    protected void onPostExecute(ArrayList<FileItem> files) {

      Logger.logInfo("DirectoryShow-LoadFileTask onPostExecute files = " + files.size());
      // A cancelled scan is dropped here, so a superseded task can never overwrite the list.
      if (!signal.isCanceled()) {
        DirectoryController dirController = weakController.get();

        if (dirController != null) {
          Logger.logInfo("DirectoryShow-LoadFileTask onPostExecute enter directoryshow ");
          // Provider listings are applied as they are; path listings must still match the current
          // directory.
          if (TextUtils.isEmpty(scanPath)) {
            dirController.handleLoadedFiles(files);
          } else {
            dirController.applyListIfCurrent(scanPath, files);
          }
        }
      } else {
        Logger.logInfo("DirectoryShow-LoadFileTask call in isCanceled=" + signal.isCanceled());
      }
    }

    @Override
    protected void onPreExecute() {
      Logger.logInfo("DirectoryShow-LoadFileTask onPreExecute mContext = " + context);
    }
  }

  /**
   * Drops a listing whose path no longer equals the current directory's path, so a slow scan of a
   * folder the user has already left cannot replace the new folder's contents. A missing history
   * or an empty current path lets the list through.
   */
  private void applyListIfCurrent(String scanPath, ArrayList<FileItem> scanFileList) {
    if (pathHistory != null
        && pathHistory.getCurrent() != null
        && !TextUtils.isEmpty(pathHistory.getCurrent().path)
        && !scanPath.equals(pathHistory.getCurrent().path)) {
      Logger.logInfo(
          " updateData, will go return, scanPath="
              + scanPath
              + ", currentPath="
              + pathHistory.getCurrent().path);
      return;
    }
    handleLoadedFiles(scanFileList);
  }

  /**
   * A saved scroll position is restored only when the directory differs from the one shown last.
   * Reloading the same directory keeps the list where it is, unless a swipe refresh asked to go to
   * the top. lastPath is updated even when the
   * list is empty.
   */
  private void applyList(ArrayList<FileItem> files) {
    adapter.setFiles(files);
    // On an empty list the flag goes back to true, so a pending refresh request does not carry
    // over to the next listing.
    if (files == null || files.size() == 0) {
      emptyView.setVisibility(View.VISIBLE);
      adapter.notifyDataSetChanged();
      restoreScroll = true;
    } else {
      emptyView.setVisibility(View.GONE);
      adapter.notifyDataSetChanged();
      // Scrolls when a refresh asked for it or when lastPath (compared with equals) differs, e.g.
      // last A, now B: B's saved row if any, otherwise row 0.
      if (pathHistory.getCurrent() != null
          && (!restoreScroll || !pathHistory.getCurrent().equals(lastPath))) {
        restoreScrollPosition();
      }
    }

    lastPath = pathHistory.getCurrent();
  }

  /**
   * Saves the current row, switches to Editor mode, empties the shared selection set and then
   * selects only the long-pressed item.
   */
  private void enterEditMode(FileItem fileItem) {
    saveScrollPosition();
    modeManager.setMode(ModeController.Mode.Editor);
    clearSelection();

    adapter.toggleSelection(fileItem);
    adapter.notifyDataSetChanged();

    // The action-bar update is deferred, and any pending one is removed first so repeated calls
    // leave a single update queued.
    if (listView != null) {
      listView.removeCallbacks(updateRunnable);
      listView.postOnAnimation(updateRunnable);
    } else {
      handler.removeCallbacks(updateRunnable);
      handler.post(updateRunnable);
    }
  }

  /**
   * Called on the UI thread once a listing has finished; it turns off both the progress bar and
   * the refresh spinner before applying the list.
   */
  private void handleLoadedFiles(final ArrayList<FileItem> files) {
    progressBar.setVisibility(View.GONE);
    refreshLayout.setRefreshing(false);
    // In Editor mode the new list first goes through UpdateSelectFilesTask; afterwards edit mode
    // ends if the shared selection is empty, otherwise the action bar and mode listeners are
    // refreshed.
    if (modeManager.getMode() == ModeController.Mode.Editor) {
      new UpdateSelectFilesTask(
              files,
              filelist -> {
                applyList(files);
                if (FileSelectionSet.getInstance().getList().size() <= 0) {
                  modeManager.setMode(ModeController.Mode.Normal);
                } else {
                  updateActionBar();
                  modeManager.notifyListeners();
                }
              })
          .execute(false);
    } else {
      applyList(files);
    }
  }

  // Returns the item count when nothing matches.
  private int findPosition(String absolutePath) {
    // A null path gives 0; otherwise a linear scan compares paths, e.g. files [x, y]: "y" gives 1
    // and an unknown path gives 2.
    if (absolutePath == null) {
      return 0;
    } else {
      int i = 0;
      Iterator iterator = adapter.getFiles().iterator();
      while (iterator.hasNext()) {
        if (absolutePath.equals(((FileItem) iterator.next()).path)) {
          return i;
        }
        i++;
      }
      return i;
    }
  }

  private void cancelListTask() {
    if (loadTask != null) {
      // cancel(true) stops the AsyncTask, and cancelScan also sets the signal that the listing and
      // onPostExecute check; clearing the field lets the next start create a fresh task.
      loadTask.cancel(true);
      loadTask.cancelScan();
      loadTask = null;
    }
  }

  private void cancelRefreshTask() {
    if (refreshTask != null) {
      refreshTask.cancel(true);
      refreshTask.cancelScan();
      refreshTask = null;
    }
  }

  private void clearSelection() {
    FileSelectionSet.getInstance().clear();
  }

  /**
   * Runs on every history change: scrolls to the top, notifies the toolbar, records lastPath if it
   * is still unset and starts a refresh of the new current directory.
   */
  private void scrollToTopAndReload() {
    listView.smoothScrollToPosition(0);
    toolbarController.onAction();

    rememberLastPath();
    startRefreshTask();
  }

  private void startLoadTask() {
    // Skipped while loading is disabled or there is no current directory; an earlier load is
    // cancelled so that only the newest result is applied.
    if (loadEnabled && pathHistory.getCurrent() != null) {
      cancelListTask();
      loadTask = new LoadFileTask(context, this);
      loadTask.executeOnExecutor(
          FilemanagerApplication.defaultExecutor, new CropParams[] {pathHistory.getCurrent()});
    }
  }

  /**
   * Posted by scheduleReload and removed by stopLoading.
   */
  private Runnable reloadRunnable =
      new Runnable() {
        public void run() {
          startLoadTask();
        }
      };

  /**
   * Drops the saved row for the current directory, stopping at the first key that equals it.
   */
  private void removeSavedPosition() {
    Iterator<Map.Entry<CropParams, Integer>> it = scrollPositions.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<CropParams, Integer> entry = it.next();
      if (entry.getKey().equals(pathHistory.getCurrent())) {
        it.remove();
        break;
      }
    }
  }

  /**
   * Reports the number of selected files and whether every file is selected.
   */
  private void updateActionBar() {
    toolbarController.onActionAt(adapter.getSelectedFiles().size());
    boolean isAllSelected = adapter.isAllSelected();
    this.toolbarController.onToggle(isAllSelected);
  }

  public void bindViews(View fragView, boolean bNavBarShown) {
    listView = (SpringListView) fragView.findViewById(R.id.directory_list_view);
    ViewGroup structureView = (ViewGroup) fragView.findViewById(R.id.directory_structure_view);
    refreshLayout = (SwipeRefreshLayout) fragView.findViewById(R.id.swipe_refresh_layout);
    emptyView = fragView.findViewById(R.id.empty_view);
    progressBar = (ProgressBar) fragView.findViewById(R.id.load_progress_bar);
    this.refreshLayout.setColorSchemeResources(AppConstants.HOLO_COLORS);

    // With the navigation bar shown the list gets no bottom padding; otherwise it is padded by the
    // bottom-navigation height so its last rows are not covered.
    if (bNavBarShown) {
      listView.setPadding(
          listView.getPaddingLeft(),
          listView.getPaddingTop(),
          listView.getPaddingRight(),
          0);
    } else {
      listView.setPadding(
          listView.getPaddingLeft(),
          listView.getPaddingTop(),
          listView.getPaddingRight(),
          context.getResources()
              .getDimensionPixelOffset(
                  R.dimen.op_bottom_navigation_height_with_bottom_softkey_navigation));
    }

    SpringRelativeLayout springLayout =
        (SpringRelativeLayout) fragView.findViewById(R.id.spring_directory_layout);
    springLayout.addSpringView(R.id.directory_list_view);
    listView.setEdgeEffectFactory(springLayout.createEdgeEffectFactory());
    listView.setOverScrollNested(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // The alpha byte is zero, so the edge-effect tint is fully transparent.
      listView.setEdgeEffectColor(0x00FFFFFF);
    }
  }

  public void applySortOrder(SortOrder order) {
    adapter.setSortOrder(order);
  }

  /**
   * Adds the path to the adapter, hides the empty view once there are items and jumps to the new
   * row; a path that is not found gives the item count as its position.
   */
  public void selectPath(String path) {
    adapter.addFile(path);
    if (adapter.getFiles() != null && adapter.getCount() > 0) {
      emptyView.setVisibility(View.GONE);
    }
    listView.setSelection(findPosition(path));
  }

  public void setLoadEnabled(boolean enabled) {
    loadEnabled = enabled;
  }

  public boolean canNavigateBack() {
    // Needs at least two history entries.
    return pathHistory.getHistory().size() > 1;
  }

  /**
   * Empty paths are ignored; otherwise the adapter refreshes that entry, the list jumps to it and
   * that row is saved for the current directory.
   */
  public void onPathSelected(String path) {
    if (!TextUtils.isEmpty(path)) {
      adapter.updateFile(path);
      listView.setSelection(findPosition(path));
      saveScrollPosition();
    }
  }

  /**
   * True only when the current directory has an empty path, meaning it is listed through a
   * document provider; false when nothing is current.
   */
  public boolean isInProviderDirectory() {
    CropParams previous = pathHistory.getCurrent();
    return previous != null ? TextUtils.isEmpty(previous.path) : false;
  }

  /**
   * Replaces the adapter, and with it any selection the old adapter held; listView must already be
   * bound.
   */
  public void resetAdapter() {
    adapter = new DirectoryAdapter(context, modeManager, null);
    listView.setAdapter(adapter);
  }

  /**
   * Directory last applied to the list; applyList compares it with the current one to decide
   * whether to scroll.
   */
  private CropParams lastPath;

  /**
   * Only fills lastPath while it is unset; applyList overwrites it after every listing.
   */
  public void rememberLastPath() {
    if (lastPath == null && pathHistory.getCurrent() != null) {
      lastPath = pathHistory.getCurrent();
    }
  }

  public boolean isAllSelected() {
    return adapter.isAllSelected();
  }

  /**
   * Overwrites any earlier saved row for the same directory.
   */
  public void saveScrollPosition() {
    if (pathHistory.getCurrent() != null) {
      this.scrollPositions.put(pathHistory.getCurrent(), listView.getFirstVisiblePosition());
    }
  }

  public void restoreScrollPosition() {
    if (pathHistory.getCurrent() != null) {
      // A saved row is used once and then discarded; otherwise the list goes to the top and the
      // flag is reset, e.g. after a swipe refresh set it false.
      if (restoreScroll && scrollPositions.containsKey(pathHistory.getCurrent())) {
        listView.setSelection(scrollPositions.get(pathHistory.getCurrent()));
        removeSavedPosition();
      } else {
        listView.setSelection(0);
        restoreScroll = true;
      }
    }
  }

  /**
   * Also removes a pending delayed reload, so nothing starts after this returns.
   */
  public void stopLoading() {
    cancelListTask();
    cancelRefreshTask();
    handler.removeCallbacks(reloadRunnable);
    refreshLayout.setRefreshing(false);
    progressBar.setVisibility(View.GONE);
  }

  public void stopRefreshing() {
    refreshLayout.setRefreshing(false);
  }

  /**
   * Removes the selected files from the adapter and shows the empty view if nothing is left; it
   * never hides the view.
   */
  public void showEmptyIfNeeded() {
    adapter.removeSelectedFiles();
    if (adapter.getFiles() == null || adapter.getCount() == 0) {
      this.emptyView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Debounces reloads: each call moves the pending reload 400 ms later, so several calls within
   * that time cause one load.
   */
  public void scheduleReload() {
    this.handler.removeCallbacks(this.reloadRunnable);
    this.handler.postDelayed(this.reloadRunnable, 400);
  }

  /**
   * Unlike startLoadTask, this ignores loadEnabled and uses its own task slot, so a load already
   * running is not cancelled.
   */
  public void startRefreshTask() {
    if (pathHistory.getCurrent() != null) {
      cancelRefreshTask();
      refreshTask = new LoadFileTask(context, this);
      refreshTask.executeOnExecutor(
          FilemanagerApplication.defaultExecutor, new CropParams[] {pathHistory.getCurrent()});
    }
  }

  private Runnable updateRunnable =
      new Runnable() {
        public void run() {
          updateActionBar();
        }
      };

  /**
   * Clears the adapter's selection and refreshes the action bar.
   */
  public void onEditModeExited() {
    adapter.clearSelection();
    updateActionBar();
  }

  public void observeNavigator() {
    // The listener holds the controller weakly, so the history does not keep it reachable.
    if (pathHistory != null) pathHistory.addListener(new HistoryListener(this));
  }

  private static class HistoryListener
      extends DirectoryHistory.WeakDirectoryListener<DirectoryController> {
    public HistoryListener(DirectoryController listener) {
      super(listener);
    }

    @Override
    public void onDirectoryChanged(CropParams params) {
      // The directory passed in is ignored; the refresh always reads the history's current entry.
      if (isReferentAlive()) getReferent().scrollToTopAndReload();
    }
  }

  public void setListeners() {
    refreshLayout.setOnRefreshListener(
        new SwipeRefreshLayout.OnRefreshListener() {
          public void onRefresh() {
            // Makes the next applied listing scroll to the top instead of restoring a saved row.
            restoreScroll = false;
            startRefreshTask();
          }
        });

    listView.setOnItemClickListener(new ClickListener());
    listView.setOnItemLongClickListener(new LongClickListener());
    // Cancels icon loads when rows are recycled.
    listView.setRecyclerListener(recyclerListener);
  }

  private class LongClickListener implements AdapterView.OnItemLongClickListener {
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
      // Acts only in Normal mode, and inside a provider directory only when there is a history
      // entry to go back to; it always returns true, consuming the long press.
      if (modeManager.getMode() == ModeController.Mode.Normal) {
        if (!isInProviderDirectory() || (isInProviderDirectory() && DirectoryController.this.canNavigateBack())) {
          FileItem selectedFile = (FileItem) parent.getAdapter().getItem(position);
          DirectoryController.this.enterEditMode(selectedFile);
        }
      }
      return true;
    }
  }

  private class ClickListener implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
      FileItem selectedFile = (FileItem) parent.getAdapter().getItem(position);

      // Editor mode is checked first, so tapping a folder while editing selects it instead of
      // opening it.
      if (modeManager.getMode() == ModeController.Mode.Editor) {
        adapter.toggleSelection(selectedFile);
        adapter.updateSelectionState();
        adapter.notifyDataSetChanged();
        updateActionBar();
      } else if (selectedFile instanceof FolderItem || selectedFile.isDirectory()) {
        if (pathHistory.getCurrent() != null) {
          progressBar.setVisibility(View.VISIBLE);
          saveScrollPosition();
          // The new directory keeps the current authority, takes the item's documentId, path, name
          // and extra, and links back to the previous directory as its parent.
          CropParams before = pathHistory.getCurrent();
          CropParams params =
              new CropParams(
                  pathHistory.getCurrent().authority,
                  selectedFile.documentId,
                  selectedFile.path,
                  selectedFile.name);
          params.parent = before;
          params.extra = selectedFile.extra;
          pathHistory.setCurrent(params);
          toolbarController.onAction();

          // Empties the list at once so the old folder's rows are not shown while the new one
          // loads.
          adapter.setFiles(new ArrayList<>());
          adapter.notifyDataSetChanged();
        }
      } else if (modeManager.getMode() == ModeController.Mode.Normal) {
        if (GoogleDriveKt.isGoogleDrive(selectedFile)) {
          OperationUtils.runOperation(() -> {
            return null;
          });
        } else {
          // Other files are opened together with a query naming their parent folder.
          FileOpener.openFileWithQuery(
              context,
              selectedFile,
              buildCategoryUri(selectedFile));
        }
      }
    }
  }

  /**
   * When a row moves to the scrap heap, any CancelableBitmapTask stored as a tag on one of its
   * three icon views is cancelled and the tag cleared, so the reused view holds nothing from its
   * previous item.
   */
  private AbsListView.RecyclerListener recyclerListener =
      new AbsListView.RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(View view) {
          ImageView icon = (ImageView) view.findViewById(R.id.directory_file_icon);
          if (null != icon) {
            Object tag = icon.getTag();
            if (tag != null && (tag instanceof CancelableBitmapTask)) {
              CancelableBitmapTask task = (CancelableBitmapTask) tag;
              task.cancelLoad();
              icon.setTag(null);
            }
          }
          icon = (ImageView) view.findViewById(R.id.directory_icon);
          if (null != icon) {
            Object tag = icon.getTag();
            if (tag != null && (tag instanceof CancelableBitmapTask)) {
              CancelableBitmapTask task = (CancelableBitmapTask) tag;
              task.cancelLoad();
              icon.setTag(null);
            }
          }
          icon = (ImageView) view.findViewById(R.id.app_icon);
          if (null != icon) {
            Object tag = icon.getTag();
            if (tag != null && (tag instanceof CancelableBitmapTask)) {
              CancelableBitmapTask task = (CancelableBitmapTask) tag;
              task.cancelLoad();
              icon.setTag(null);
            }
          }
        }
      };

  /**
   * Redraws the current list without reloading it.
   */
  public void notifyAdapterChanged() {
    adapter.notifyDataSetChanged();
  }
}
