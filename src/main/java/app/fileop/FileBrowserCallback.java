/*
 * Declares what a file-browser screen must provide. It combines UI-configuration listening,
 * back-press handling and selection providing with hooks to attach an action callback and an
 * operation listener, to decide whether a dialog is shown for an item, to expose its Fragment, and
 * to react to a refresh or to changed items.
 */
package app.fileop;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.velvatra.common.helper.uiconfig.UIConfigMonitor;

import app.callback.BackPressHandler;
import app.filelist.FileItem2;
import app.filelist2.FileActionCallback;

import java.util.List;

public interface FileBrowserCallback extends UIConfigMonitor.UIConfigListener, BackPressHandler, FileActionCallback.SelectionProvider {
    void setListener(FileActionCallback fileActionCallback);

    void setViewCallback(FileActionCallback.FileOperationListener fileOperationListener);

    boolean shouldShowDialog(Context context, FileItem2 fileItem2);

    Fragment getFragment();

    void onRefresh();

    void onItemsChanged(int i, List list);

    /**
     * Reports a click as the clicked view plus the item's path string.
     */
    public interface ItemClickListener {
        void onClickItem(View view, String path);
    }

    public static abstract class FileBrowserHelper {
        public static void onEnter(FileBrowserCallback fileBrowserCallback) {
        }

        public static void onExit(FileBrowserCallback fileBrowserCallback) {
        }
    }
}
