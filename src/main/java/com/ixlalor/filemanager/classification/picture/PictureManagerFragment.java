/*
 * Hosts two picture tabs, a grid of all pictures and the grouped list, in a pager, and swaps the
 * tab strip for a selection editor header. onCreateView runs initViews, setupFragments, setupPager
 * and setupTabs in that order, because the fragments and titles lists filled by setupFragments
 * feed the pager adapter and the tab labels. The ModeController and ActionCallback set by
 * bindSelection are forwarded to both children, and a listener on the controller shows the editor
 * in Editor mode and hides it in any other mode. Selection calls are routed to the child on the
 * current page, with page 0 being the grid.
 */
package com.ixlalor.filemanager.classification.picture;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.monitor.ActionCallback;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.util.TabPagerBinder;
import com.ixlalor.filemanager.view.FragmentListPagerAdapter;
import com.ixlalor.filemanager.view.LockableViewPager;
import com.ixlalor.lib.widget.OPTabLayout;

import java.util.ArrayList;
import java.util.List;

public class PictureManagerFragment extends Fragment {

    private TextView titleView;
    private ModeController selectionManager;
    private Context context;
    private LockableViewPager viewPager;
    private PictureGridFragment gridFragment;
    private PictureListFragment listFragment;
    private ViewGroup editorContainer;
    private OPTabLayout tabLayout;
    private Resources resources;
    private ActionCallback selectionCallback;
    /**
     * Records which controller already carries an EditorModeListener, so a recreated view does not
     * register a second one.
     */
    private ModeController listenedController;
    private FragmentListPagerAdapter pagerAdapter;
    private final List<String> titles = new ArrayList<>();
    private final List<Fragment> fragments = new ArrayList<>();

    private void initViews(View root) {
        tabLayout = root.findViewById(R.id.tabs);
        viewPager = root.findViewById(R.id.tab_viewpager);
        titleView = root.findViewById(R.id.editor_title);
        editorContainer = root.findViewById(R.id.editor_container);
        resources = context.getResources();
        if (selectionManager != null && selectionManager != listenedController) {
            selectionManager.addListener(new EditorModeListener(this));
            listenedController = selectionManager;
        }
    }

    /**
     * Reuses children found by tag after recreation and adds them only when absent, and hides each
     * one, leaving the pager to decide what shows. The lists are cleared first so a repeated
     * onCreateView does not duplicate entries; executePendingTransactions applies the commit at
     * once so both children are attached before the pager adapter is built.
     */
    private void setupFragments() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        fragments.clear();
        titles.clear();

        gridFragment = (PictureGridFragment) fm.findFragmentByTag("picture_grid_fragment");
        if (gridFragment == null) {
            gridFragment = new PictureGridFragment();
            tx.add(R.id.tab_viewpager, gridFragment, "picture_grid_fragment");
        }
        gridFragment.setSelectionCallbacks(selectionManager, selectionCallback);
        fragments.add(gridFragment);
        titles.add(resources.getString(R.string.tab_all));
        tx.hide(gridFragment);

        listFragment = (PictureListFragment) fm.findFragmentByTag("picture_list_fragment");
        if (listFragment == null) {
            listFragment = new PictureListFragment();
            tx.add(R.id.tab_viewpager, listFragment, "picture_list_fragment");
        }
        listFragment.bindSelection(selectionManager, selectionCallback);
        fragments.add(listFragment);
        titles.add(resources.getString(R.string.tab_group));
        tx.hide(listFragment);
        tx.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    private void setupTabs() {
        TabPagerBinder.setupWithViewPager(tabLayout, viewPager, new TabPagerBinder.TabConfigurator() {
            @Override
            public void configureTab(int pos, OPTabLayout.Tab tab) {
                // pos indexes titles, whose order matches fragments: 0 is the grid ("all"), 1 is
                // the list ("group").
                tab.setText(titles.get(pos));
            }
        });
    }

    private void setupPager() {
        pagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.setFragments(fragments);
    }

    public void bindSelection(ModeController modeController, ActionCallback callback) {
        selectionManager = modeController;
        selectionCallback = callback;
    }

    /**
     * Zero shows the prompt; otherwise count is passed twice, once to pick the plural form and
     * once as the format argument, so 3 gives the plural form for 3 filled with 3.
     */
    public void updateTitle(int count) {
        if (count == 0) {
            titleView.setText(resources.getString(R.string.please_select_file));
        } else {
            String title = resources.getQuantityString(R.plurals.selected_files, count, count);
            titleView.setText(title);
        }
    }

    /**
     * Clears only the list's selection and only while the group tab is showing; the grid is left
     * untouched.
     */
    public void clearListSelection() {
        if (isGroupTabSelected()) {
            listFragment.clearSelection();
        }
    }

    public void showEditor() {
        // Locking swipes keeps the page, and so the routed child, fixed while selecting.
        viewPager.setSwipingLocked(true);
        editorContainer.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.GONE);
    }

    public void hideEditor() {
        viewPager.setSwipingLocked(false);
        editorContainer.setVisibility(View.GONE);
        tabLayout.setVisibility(View.VISIBLE);
    }

    public List<Fragment> getFragments() {
        return fragments;
    }

    public boolean isGroupTabSelected() {
        // Any page other than index 0 counts as the group tab.
        return viewPager.getCurrentItem() != 0;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.la_classification_picturemanager_fragment, null);
        initViews(root);
        setupFragments();
        setupPager();
        setupTabs();
        return root;
    }

    public boolean isAllSelected() {
        if (viewPager.getCurrentItem() == 0) {
            return gridFragment.isAllSelected();
        }
        return listFragment.isAllSelected();
    }

    public void refreshSelection() {
        if (gridFragment != null) {
            gridFragment.resetSelection();
        }
        if (listFragment != null) {
            listFragment.resetAdapter();
        }
    }

    /**
     * Resets the selection on whichever child is showing: the grid on page 0, the list otherwise.
     */
    public void cancelEditing() {
        if (!isGroupTabSelected()) {
            gridFragment.refreshAdapterSelection();
        } else {
            listFragment.cancelEdit();
        }
    }

    public void refreshData() {
        // Both tabs are refreshed whichever page is current.
        gridFragment.refreshAfterDelete();
        listFragment.refreshEmptyState();
    }

    public void notifyDataSetChanged() {
        gridFragment.notifyAdapterChanged();
        listFragment.notifyDataChanged();
    }

    private static class EditorModeListener extends ModeController.WeakModeListener<PictureManagerFragment> {

        public EditorModeListener(PictureManagerFragment fragment) {
            super(fragment);
        }

        @Override
        public void onModeChanged(ModeController.Mode mode) {
            // The two checks together act as an if/else: Editor shows the editor and every other
            // mode hides it, and nothing happens once the fragment is gone.
            if (isReferentAlive()) {
                if (mode != ModeController.Mode.Editor) {
                    getReferent().hideEditor();
                }
                if (mode == ModeController.Mode.Editor) {
                    getReferent().showEditor();
                }
            }
        }
    }
}
