package com.ixlalor.filemanager.util;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.ixlalor.lib.widget.OPTabLayout;

import java.lang.ref.WeakReference;

/**
 * Util class to update {@link com.ixlalor.lib.widget.OPTabLayout OPTabLayout} from a {@link ViewPager}.
 *
 * @see OPTabLayout
 * @see TabPagerBinder#setupWithViewPager(OPTabLayout, ViewPager, TabConfigurator)
 */
public class TabPagerBinder {

    /**
     * Supplies the label, icon or other content for each tab as populateTabs creates it.
     */
    public interface TabConfigurator {

        /**
         * Called to configure the {@link com.ixlalor.lib.widget.OPTabLayout.Tab OPTabLayout.Tab} for the page at
         * the specified position.
         *
         * @param position position of page that the {@link OPTabLayout.Tab} represents
         * @param tab      tab to configure
         */
        void configureTab(int position, OPTabLayout.Tab tab);
    }

    /**
     * A {@link ViewPager.OnPageChangeListener} class which contains the
     * necessary calls back to the provided {@link OPTabLayout} so that the tab position is
     * kept in sync.
     * <p>
     * This class stores the provided OPTabLayout weakly, meaning that you can use
     * {@code addOnPageChangeListener(new TabPageChangeListener(tabs)}) without
     * memory leaks.
     */
    public static class TabPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Held weakly so this listener does not keep the tab layout alive; once it is collected,
         * the callbacks do nothing.
         */
        private final WeakReference<OPTabLayout> layoutRef;
        private int scrollState;
        /**
         * Page reported by onPageSelected and not yet applied to the tabs; -1 means none is
         * pending.
         */
        private int selectedPosition = -1;

        /**
         * Create a new TabPageChangeListener with the provided OPTabLayout.
         */
        public TabPageChangeListener(OPTabLayout layout) {
            layoutRef = new WeakReference<>(layout);
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            scrollState = state;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The indicator follows the pager on every scroll callback. Tab selection waits until
            // the pager is idle or settling, so it never happens during a drag.
            final OPTabLayout layout = layoutRef.get();
            if (layout != null) {
                layout.setScrollPosition(position, positionOffset, true);
                if ((scrollState == ViewPager.SCROLL_STATE_IDLE
                        || scrollState == ViewPager.SCROLL_STATE_SETTLING)
                        && selectedPosition != -1) {
                    // Selecting the tab also calls setCurrentItem through
                    // PagerTabSelectedListener, with the page that is already current.
                    layout.getTabAt(selectedPosition).select();
                    selectedPosition = -1;
                }

            }
        }

        @Override
        public void onPageSelected(final int position) {
            // Only records the page; onPageScrolled applies it to the tabs.
            selectedPosition = position;
        }
    }

    /**
     * A {@link OPTabLayout.OnTabSelectedListener} class which contains the
     * necessary calls back to the provided {@link ViewPager} so that the tab position is
     * kept in sync.
     */
    public static class PagerTabSelectedListener implements OPTabLayout.OnTabSelectedListener {
        /**
         * Held strongly, unlike the layout in TabPageChangeListener.
         */
        private final ViewPager pager;

        public PagerTabSelectedListener(ViewPager pager) {
            this.pager = pager;
        }

        @Override
        public void onTabUnselected(OPTabLayout.Tab tab) {

        }

        @Override
        public void onTabSelected(OPTabLayout.Tab tab) {
            // Tab positions match adapter positions because populateTabs creates exactly one tab
            // per page, in order.
            pager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabReselected(OPTabLayout.Tab tab) {

        }


    }

    /**
     * Rebuilds every tab from the adapter's current count. Later adapter changes are not tracked,
     * so call this again after they happen. A count of zero leaves the layout with no tabs.
     */
    public static void populateTabs(OPTabLayout tabLayout, PagerAdapter pagerAdapter, TabConfigurator tabConfigurator) {
        tabLayout.removeAllTabs();
        int adapterCount = pagerAdapter.getCount();
        for (int i = 0; i < adapterCount; i++) {
            OPTabLayout.Tab tab = tabLayout.newTab();
            // The tab is configured before it is added to the layout.
            tabConfigurator.configureTab(i, tab);
            tabLayout.addTab(tab);
        }
    }

    /**
     * Removes every page change listener on the pager, including ones not added by this class.
     * Call this before setupWithViewPager is run a second time, or the pager ends up with two
     * TabPageChangeListeners.
     */
    public static void clearListeners(OPTabLayout tabLayout,
                                      ViewPager viewPager) {
        tabLayout.setOnTabSelectedListener(null);
        viewPager.clearOnPageChangeListeners();
    }

    /**
     * Link the OPTabLayout with the ViewPager.
     *
     * @param tabLayout       the OPTabLayout to link.
     * @param viewPager       the ViewPager to link.
     * @param tabConfigurator the TabConfigurator to setup the tabs.
     */
    public static void setupWithViewPager(final OPTabLayout tabLayout,
                                          final ViewPager viewPager,
                                          TabConfigurator tabConfigurator) {
        // The adapter is required because its count decides how many tabs are built.
        PagerAdapter pagerAdapter = viewPager.getAdapter();
        if (pagerAdapter == null) {
            throw new IllegalArgumentException("ViewPager does not have a PagerAdapter set");
        }


        populateTabs(tabLayout, pagerAdapter, tabConfigurator);

        // Add our custom OnPageChangeListener to the ViewPager
        final TabPageChangeListener pageChangeListener =
                new TabPageChangeListener(tabLayout);
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Now we'll add a tab selected listener to set ViewPager's current item
        final OPTabLayout.OnTabSelectedListener onTabSelectedListener =
                new PagerTabSelectedListener(viewPager);
        tabLayout.setOnTabSelectedListener(onTabSelectedListener);

        // Make sure we reflect the currently set ViewPager item
        if (pagerAdapter.getCount() > 0) {
            final int curItem = viewPager.getCurrentItem();
            if (tabLayout.getSelectedTabPosition() != curItem) {
                tabLayout.getTabAt(curItem).select();
            }
        }


    }
}
