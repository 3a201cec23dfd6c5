package search;

import android.app.Activity;

import androidx.lifecycle.ViewModel;

public interface GlobalSearchController {
    boolean canSearch(Activity activity);

    boolean isSearchActive(Activity activity);

    ViewModel getSearchState(Object source, boolean enabled);

    void setSearchEnabled(boolean enabled);

    boolean isSearchable(Object item);

    void startGlobalSearch(Activity activity, int requestCode, String query, String appSearchData);

    /** startGlobalSearch with the default request code and no query or search data. */
    default void startSearch(Activity activity) {
        SearchDefaults.startGlobalSearchWithDefaults(this, activity, 0, null, null, 14, null);
    }

    /** startGlobalSearch with the given request code and no query or search data. */
    default void startSearch(Activity activity, int requestCode) {
        SearchDefaults.startGlobalSearchWithDefaults(this, activity, requestCode, null, null, 12, null);
    }

    abstract class SearchDefaults {
        // Applies the default argument values selected by the mask bits.
        public static void startGlobalSearchWithDefaults(GlobalSearchController ctrl, Activity activity, int requestCode, String query, String appSearchData, int mask, Object methodId) {
            if(methodId != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: startGlobalSearch");
            }

            if((mask & 2) != 0) {
                // 0x80000000 as an int is -2147483648.
                requestCode = 0x80000000;
            }

            if((mask & 4) != 0) {
                query = null;
            }

            if((mask & 8) != 0) {
                appSearchData = null;
            }

            ctrl.startGlobalSearch(activity, requestCode, query, appSearchData);
        }
    }

}
