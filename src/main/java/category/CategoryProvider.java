/*
 * Declares, on top of BrowserCallbacks, what a category source supplies: item lists for the main
 * category screen and their sort keys, per-category icon, title and summary resource ids, item
 * click handling, permissions for an activity or a file preview, an availability check and an
 * Application-level initialize hook.
 */
package category;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.SparseArray;

import com.velvatra.common.filepreview.FilePreviewView;

import java.util.ArrayList;
import java.util.List;

import filemanager.navigation.BrowserCallbacks;

public interface CategoryProvider extends BrowserCallbacks {

    /**
     * itemArray and items are raw types, so entries an implementation adds to them are not
     * type-checked at compile time.
     */
    boolean fillItems(Context context, int type, String path, String name, SparseArray itemArray, List items);

    ArrayList getDefaultItems();

    int getItemSortKey(MainCategoryItem mainCategoryItem);

    List getCategoryItems(Context context);

    int getCategoryId(int position);

    ArrayList<String> getInstalledItems(Context context);

    boolean addPackageItems(String packageName, Context context, List items);

    int getIconResId(int categoryId);

    void handleItem(Activity activity, MainCategoryItem item);

    void onItemClick(Activity activity, MainCategoryItem item);
    int getTitleResId(int categoryId);

    int getSummaryResId(int categoryId);

    int[] getOrderIds();

    String[] getPermissions(Activity activity);

    String[] getPreviewPermissions(FilePreviewView filePreviewView);

    boolean isAvailable(Context context);

    void initialize(Application application);
}
