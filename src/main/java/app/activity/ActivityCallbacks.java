/*
 * Declares the operations that activity and fragment code calls back into, on top of the
 * BrowserCallbacks contract. Many of them take the current Activity and return a path, permission
 * list, id, flag, view or fragment. Others push file path lists, FileEntity lists or FileItem2
 * lists in, and addCallback registers a ListCallback. DefaultArgs lets a caller invoke
 * startSubLabelListActivity with either boolean flag left at its default by setting bits in a
 * mask.
 */
package app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import app.filelist.FileItem2;
import entity.FileEntity;

import filemanager.navigation.BrowserCallbacks;

public interface ActivityCallbacks extends BrowserCallbacks {
    String getShowingShortCutFilePath(Activity activity);

    void loadSecondaryData(ViewModel viewModel);

    String[] getPermissionsFor(Activity activity, int type);

    String getOtgPath(Activity activity);

    String getMainActivityCurrentPath(Activity activity);


    /**
     * The selected and editable flags are the only arguments DefaultArgs can replace with a
     * default.
     */
    void startSubLabelListActivity(Activity activity, long labelId, String labelName, boolean selected, boolean editable, int sourceType);

    abstract class DefaultArgs {
        /**
         * Forwards every argument unchanged except selected and editable, and reads only bits 8
         * and 16 of defaultMask. A mask of 24 sends false for both flags. A mask of 8 sends false
         * for selected and keeps editable. A mask of 0 forwards both as given.
         */
        public static void startSubLabelListActivity(ActivityCallbacks callbacks, Activity activity, long labelId, String labelName, boolean selected, boolean editable, int sourceType, int defaultMask, Object target) {
            // Any non-null target is rejected before forwarding, so callers must pass null here.
            if (target != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: startSubLabelListActivity");
            }
            // Mask bits 8 and 16 make the two flags fall back to false
            callbacks.startSubLabelListActivity(activity, labelId, labelName, (defaultMask & 8) != 0 ? false : selected, (defaultMask & 16) != 0 ? false : editable, sourceType);
        }
    }

    void startActivityWith(Activity activity, Intent intent);

    Fragment createFragment(Activity activity);

    View getEmptyView(Activity activity);

    void setItems(ArrayList<String> filePathList);

    String getSdCardPath(Activity activity);

    Long getItemId(Activity activity, int position);

    Boolean onDrag(Activity activity, View view, DragEvent event);

    Long getActivityId(Activity activity);

    int getActivityFlags(Activity activity);

    boolean canDrag(Activity activity);

    String getTitle(Activity activity, int position);

    boolean isMainFragment(Object target);

    void updateList(List<FileEntity> list);

    ViewModel getMainViewModel(Object target);

    String[] getShowingSuperAppFilePaths(Activity activity);

    boolean checkPermission(Activity activity, int type, String path);

    void onListUpdated(List<FileItem2> list);

    /**
     * The registered callback's onSuccess takes a raw, untyped List.
     */
    void addCallback(ListCallback callback);

    int getColumnCount(Activity activity);

    void showMenu(int menuId, Activity activity);

    void submitList(ArrayList<String> filePathList);

    void setLoading(Activity activity, boolean loading);

    void loadPrimaryData(ViewModel viewModel);

    void onSelectionChanged(ArrayList<String> filePathList);

    void onActivityCreated(Activity activity);

    void onActivityDestroyed(Activity activity);

    boolean onActivityOptionsSelected(Activity activity, int itemId, Bundle extras);

    void onRestoreState(int requestCode, Activity activity, Bundle state);

    void showMessage(String title, String message);

    void logEvent(String category, String action, int value, String label);

    boolean isInMultiWindow(Activity activity);

    boolean isSecondaryViewModel(ViewModel viewModel);

    void showToast(String message);

    boolean isPrimaryViewModel(ViewModel viewModel);

    void updateSideNavStatus(Fragment fragment, String deviceId, int pageSource);
}
