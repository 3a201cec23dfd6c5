/*
 * Implements GlobalSearchController through type checks on the given activity or fragment. It also
 * returns a fragment's view model as search state, posts a third-party search switch event and
 * launches the search activity. Callers use the single shared INSTANCE, which holds no fields of
 * its own.
 */
package globalsearch;

import android.app.Activity;
import android.util.Log;

import androidx.lifecycle.ViewModel;

import bus.AppEventBus;

import com.oplus.filemanager.category.globalsearch.ui.GlobalSearchActivity;
import com.oplus.filemanager.category.globalsearch.ui.GlobalSearchFragment;
import com.oplus.filemanager.category.globalsearch.ui.GlobalSearchFragmentViewModel;
import com.oplus.filemanager.category.globalsearch.ui.SecondarySearchViewModel;
import com.oplus.filemanager.category.globalsearch.ui.more.GlobalSearchMoreActivity;

import event.SearchSwitchEvent;

import search.GlobalSearchController;

public final class GlobalSearchApiImpl implements GlobalSearchController {
    /**
     * This is the single eagerly created instance, so no separate construction is needed.
     */
    public static final GlobalSearchApiImpl INSTANCE = new GlobalSearchApiImpl();

    @Override
    public boolean canSearch(Activity activity) {
        // Only a GlobalSearchMoreActivity counts; a null activity returns false.
        return activity instanceof GlobalSearchMoreActivity;
    }

    @Override
    public boolean isSearchActive(Activity activity) {
        return activity instanceof GlobalSearchActivity;
    }

    @Override
    public ViewModel getSearchState(Object target, boolean excludeSecondary) {
        // Any target other than a GlobalSearchFragment, including null, yields null.
        GlobalSearchFragment globalSearchFragment = target instanceof GlobalSearchFragment ? (GlobalSearchFragment) target : null;
        if (globalSearchFragment == null) {
            return null;
        }
        GlobalSearchFragmentViewModel globalSearchFragmentViewModel = (GlobalSearchFragmentViewModel) globalSearchFragment.getViewModel();
        // With excludeSecondary set, a SecondarySearchViewModel is dropped: (fragment, true) with
        // a secondary model returns null, while (fragment, false) returns it.
        if (excludeSecondary && (globalSearchFragmentViewModel instanceof SecondarySearchViewModel)) {
            globalSearchFragmentViewModel = null;
        }
        return globalSearchFragmentViewModel != null ? globalSearchFragmentViewModel : null;
    }

    @Override
    public void setSearchEnabled(boolean switchOn) {
        Log.i("GlobalSearchApi", "notifyThirdAppSearchSwitchStatus switchOn: " + switchOn);
        // The event carries 1 for on and 2 for off and is posted on AppEventBus under the key
        // third_app_search_switch_change.
        AppEventBus.Companion.getInstance().post("third_app_search_switch_change", new SearchSwitchEvent(switchOn ? 1 : 2));
    }

    @Override
    public boolean isSearchable(Object target) {
        return target instanceof GlobalSearchFragment;
    }

    @Override
    public void startGlobalSearch(Activity activity, int mode, String query, String extra) {
        // The call is delegated entirely; mode, query and extra pass through unchecked.
        GlobalSearchActivity.Companion.launch(activity, mode, query, extra);
    }
}
