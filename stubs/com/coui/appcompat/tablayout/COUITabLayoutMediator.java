package com.coui.appcompat.tablayout;

import androidx.annotation.NonNull;

import com.coui.appcompat.viewpager.COUIViewPager2;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * Stand-in for the com.coui widget kit's COUITabLayoutMediator: keeps a COUITabLayout's tabs in
 * step with a COUIViewPager2's pages, as material's TabLayoutMediator does.
 */
public class COUITabLayoutMediator {
    private final TabLayoutMediator mediator;

    public COUITabLayoutMediator(@NonNull COUITabLayout tabLayout, @NonNull COUIViewPager2 viewPager,
                                 @NonNull TabLayoutMediator.TabConfigurationStrategy strategy) {
        mediator = new TabLayoutMediator(tabLayout, viewPager.getViewPager(), strategy);
    }

    public void attach() {
        mediator.attach();
    }
}
