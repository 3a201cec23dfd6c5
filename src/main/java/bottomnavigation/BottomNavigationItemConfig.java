/*
 * Gives a navigation bar item view the bottom-navigation margin dimension and item layout from the
 * Material library, so subclasses only add the rest.
 */
package bottomnavigation;

import android.content.Context;

import com.google.android.material.R;
import com.google.android.material.navigation.NavigationBarItemView;

public abstract class BottomNavigationItemConfig extends NavigationBarItemView {
    public BottomNavigationItemConfig(Context context) {
        super(context);
    }

    @Override
    public int getItemDefaultMarginResId() {
        return R.dimen.design_bottom_navigation_margin;
    }

    @Override
    public int getItemLayoutResId() {
        return R.layout.design_bottom_navigation_item;
    }
}
