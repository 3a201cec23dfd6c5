/*
 * Renders the directory history as a row of clickable breadcrumb labels inside a horizontal scroll
 * view, with a separate root label. The history and the mode controller are observed through weak
 * listeners registered in initNavigator: a directory change rebuilds the whole row, and Editor
 * mode removes every click listener until another mode restores them. Tapping a breadcrumb makes
 * its CropParams the history's current entry, while the root label reports to the
 * NavigationCallback. bindViews must run before any of these methods, since they all use the views
 * it looks up.
 */
package com.ixlalor.filemanager.directory;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.CropParams;
import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.monitor.DirectoryHistory;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.util.ThemeColorRes;

import java.util.LinkedList;

public class PathNavigator {
  private final Context context;
  private final LayoutInflater inflater;
  private final DirectoryHistory pathHistory;
  private final ModeController modeManager;
  private final NavigationCallback navCallback;
  private final PathClickListener itemClickListener = new PathClickListener();

  private TextView rootView;
  private HorizontalScrollView scrollView;
  private LinearLayout navContainer;

  /**
   * Storage volume whose title labels a root breadcrumb; set from outside through setVolume.
   */
  private StorageVolume2 currentVolume = null;

  public PathNavigator(
      Context context,
      ModeController modeManager,
      DirectoryHistory pathController,
      NavigationCallback callback) {
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    this.pathHistory = pathController;
    this.modeManager = modeManager;
    this.navCallback = callback;
  }

  /**
   * A root breadcrumb shows the volume title, filling it in on the shared volume object: the
   * "primary" volume gets the internal-storage string and a volume without a title gets the OTG
   * string. With no volume the text is left as inflated.
   */
  private TextView createNavigationItem(CropParams params, boolean isLastPath) {
    PathNavigationItem navItem =
        (PathNavigationItem)
            this.inflater.inflate(R.layout.la_main_directory_navigationitem, null);
    if (params != null) {
      if (params.isRoot()) {
        if (this.currentVolume != null) {
          if ("primary".equals(this.currentVolume.rootId)) {
            this.currentVolume.title =
                context.getString(R.string.internal_storage);
          } else if (TextUtils.isEmpty(this.currentVolume.title)) {
            this.currentVolume.title = context.getString(R.string.external_otg);
          }
          navItem.setText(this.currentVolume.title);
        }
      } else {
        navItem.setText(params.name);
      }
    }
    // Only the last breadcrumb, the current directory, gets the primary color; the rest use the
    // hint color.
    if (isLastPath) {
      navItem.setTextColor(
          context.getResources().getColor(ThemeColorRes.resolveThemeAttrRes(context, R.attr.primary_color1)));
    } else {
      navItem.setTextColor(
          context.getResources().getColor(ThemeColorRes.resolveThemeAttrRes(context, R.attr.hint_color)));
    }
    navItem.setPath(params);
    navItem.setOnClickListener(this.itemClickListener);
    return navItem;
  }

  /**
   * The root label is shown only when the history holds more than one entry.
   */
  private void setNavVisibility(int count) {
    this.rootView.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
  }

  private void rebuildNavigation() {
    this.navContainer.removeAllViews();

    LinkedList<CropParams> pathList = pathHistory.getHistory();
    // Walks the history from its last index down to 0, so the entry at index 0 is added rightmost
    // and is the one highlighted as the current directory.
    for (int i = pathList.size() - 1; i >= 0; i--) {
      this.navContainer.addView(createNavigationItem(pathList.get(i), i == 0), -2, -1);
    }

    scrollToEnd();
  }

  /**
   * Used in Editor mode so that neither the root label nor a breadcrumb can change the directory
   * while files are selected.
   */
  private void detachClickListeners() {
    this.rootView.setOnClickListener(null);

    for (int i = 0; i < this.navContainer.getChildCount(); ++i) {
      ((TextView) this.navContainer.getChildAt(i)).setOnClickListener(null);
    }
  }

  private void attachClickListeners() {
    attachRootClick();

    for (int i = 0; i < this.navContainer.getChildCount(); ++i) {
      ((TextView) this.navContainer.getChildAt(i)).setOnClickListener(this.itemClickListener);
    }
  }

  private void scrollToEnd() {
    // Posted so that it runs after the new breadcrumbs have been laid out, and it scrolls only
    // when there is still content to the right.
    this.scrollView.post(
        new Runnable() {
          public void run() {
            if (scrollView.canScrollHorizontally(1)) {
              scrollView.fullScroll(66);
            }
          }
        });
  }

  private void attachRootClick() {
    this.rootView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            navCallback.onRootClicked();
          }
        });
  }

  public StorageVolume2 getVolume() {
    return this.currentVolume;
  }

  /**
   * Re-attaches the root click and updates the root label's visibility for the new history size.
   */
  public void onPathCountChanged(int size) {
    attachRootClick();
    setNavVisibility(size);
  }

  private static class HistoryChangeListener
      extends DirectoryHistory.WeakDirectoryListener<PathNavigator> {
    public HistoryChangeListener(PathNavigator navigator) {
      super(navigator);
    }

    @Override
    public void onDirectoryChanged(CropParams params) {
      // Any directory change rebuilds every breadcrumb from the full history rather than editing
      // the existing ones.
      if (isReferentAlive()) getReferent().rebuildNavigation();
    }
  }

  private static class ModeChangeListener
      extends ModeController.WeakModeListener<PathNavigator> {
    public ModeChangeListener(PathNavigator navigator) {
      super(navigator);
    }

    @Override
    public void onModeChanged(ModeController.Mode entry) {
      if (isReferentAlive()) {
        PathNavigator navigator = getReferent();
        ModeController.Mode mode = ModeController.Mode.Editor;
        // Editor mode removes all click listeners; any other mode puts them back.
        if (entry == mode) {
          navigator.detachClickListeners();
        } else {
          navigator.attachClickListeners();
        }
      }
    }
  }

  private class PathClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Only PathNavigationItem views get this listener, so the cast holds; the item's stored
      // CropParams becomes the history's current entry.
      PathNavigationItem navItem = (PathNavigationItem) v;
      CropParams path = navItem.getPath();
      pathHistory.setCurrent(path);
    }
  }

  public void bindViews(View navNavBar) {
    this.rootView = (TextView) navNavBar.findViewById(R.id.root_view);
    this.scrollView = (HorizontalScrollView) navNavBar.findViewById(R.id.horizontal_scrollview);
    this.navContainer = (LinearLayout) navNavBar.findViewById(R.id.navigation_view);
  }

  public void setVolume(StorageVolume2 volume) {
    this.currentVolume = volume;
  }

  public void initNavigator() {
    // Registers nothing if either the history or the mode controller is missing.
    if (pathHistory != null && modeManager != null) {
      pathHistory.addListener(new HistoryChangeListener(this));
      modeManager.addListener(new ModeChangeListener(this));
    }
  }

  public static interface NavigationCallback {
    void onRootClicked();
  }
}
