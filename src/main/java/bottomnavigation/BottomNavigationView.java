/*
 * Builds a bottom navigation bar on top of the Material navigation bar view. The constructor reads
 * the BottomNavigationView styled attributes to set item horizontal translation and an optional
 * minimum height. onMeasure then passes every height spec through clampMeasureHeight, so the bar
 * is sized from that minimum plus padding. The bar allows five items at most, and a shadow strip
 * is added during construction only if shouldShowShadow allows it. The deprecated listener setters
 * and nested listener interfaces forward to the parent's item selection API.
 */
package bottomnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.TintTypedArray;
import androidx.core.content.ContextCompat;

import com.google.android.material.R;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.navigation.NavigationBarView;

public abstract class BottomNavigationView extends NavigationBarView {

    public interface OnNavigationItemReselectedListener extends NavigationBarView.OnItemReselectedListener {}

    public interface OnNavigationItemSelectedListener extends NavigationBarView.OnItemSelectedListener {}

    public BottomNavigationView(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // This runs after the super constructor because setItemHorizontalTranslationEnabled below
        // needs the menu view from getMenuView.
        Context themedContext = getContext();
        TintTypedArray attributes =
                ThemeEnforcement.obtainTintedStyledAttributes(
                        themedContext, attrs, R.styleable.BottomNavigationView, defStyleAttr, defStyleRes);
        // Translation defaults to enabled when the attribute is absent, and the setter only
        // changes the menu when the value differs.
        setItemHorizontalTranslationEnabled(
                attributes.getBoolean(
                        R.styleable.BottomNavigationView_itemHorizontalTranslationEnabled,
                        true));
        // The minimum height is set only when the attribute is present; clampMeasureHeight later
        // reads it through getSuggestedMinimumHeight.
        if (attributes.hasValue(R.styleable.BottomNavigationView_android_minHeight)) {
            setMinimumHeight(
                    attributes.getDimensionPixelSize(
                            R.styleable.BottomNavigationView_android_minHeight, 0));
        }
        // The array is recycled here and must not be read after this point.
        attributes.recycle();
        if (shouldShowShadow()) {
            addShadowView(themedContext);
        }
    }

    private void addShadowView(Context context) {
        View view = new View(context);
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.design_bottom_navigation_shadow_color));
        // The strip spans the full width at the shadow-height dimension.
        view.setLayoutParams(
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        getResources()
                                .getDimensionPixelSize(R.dimen.design_bottom_navigation_shadow_height)));
        addView(view);
    }

    // The shadow view is never added.
    public final boolean shouldShowShadow() {
        return false;
    }

    // Caps a non-exact height spec at the minimum height plus vertical padding.
    public final int clampMeasureHeight(int heightMeasureSpec) {
        int suggestedMinimumHeight;
        // An exact spec, or a zero or negative minimum height, passes through untouched. The
        // minimum is only read when the mode is not exact.
        if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY || (suggestedMinimumHeight = getSuggestedMinimumHeight()) <= 0) {
            return heightMeasureSpec;
        }
        // With AT_MOST 200px, minimum 56 and padding 4+4, the result is EXACTLY min(200, 64) = 64;
        // with AT_MOST 50px it is EXACTLY 50.
        return View.MeasureSpec.makeMeasureSpec(Math.min(View.MeasureSpec.getSize(heightMeasureSpec), suggestedMinimumHeight + getPaddingTop() + getPaddingBottom()), View.MeasureSpec.EXACTLY);
    }

    @Override
    public int getMaxItemCount() {
        // The bar accepts at most five menu items.
        return 5;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the height spec is altered; the width goes to the parent unchanged.
        super.onMeasure(widthMeasureSpec, clampMeasureHeight(heightMeasureSpec));
    }

    public void setItemHorizontalTranslationEnabled(boolean enabled) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) getMenuView();
        // Nothing happens when the value is unchanged; otherwise the presenter refreshes the menu
        // views so the items pick up the new setting.
        if (menuView.isItemHorizontalTranslationEnabled() != enabled) {
            menuView.setItemHorizontalTranslationEnabled(enabled);
            getPresenter().updateMenuView(false);
        }
    }

    @Deprecated
    public void setOnNavigationItemReselectedListener(OnNavigationItemReselectedListener onNavigationItemReselectedListener) {
        // Forwards to the newer setter; the nested interface extends the parent's listener type,
        // so the argument is accepted directly.
        setOnItemReselectedListener(onNavigationItemReselectedListener);
    }

    @Deprecated
    public void setOnNavigationItemSelectedListener(OnNavigationItemSelectedListener onNavigationItemSelectedListener) {
        // Same forwarding as above, for the selection listener.
        setOnItemSelectedListener(onNavigationItemSelectedListener);
    }
}
