/*
 * Builds and lays out the content of a tooltip popup: its text, text colour, margins and an
 * optional dismiss icon. attachTo needs init and getStyleAttrs to have run first, because it reads
 * the context, the mode and the style pair, and it finds its views by id in the inflated layout.
 * Text set before attachTo is kept in mTextString and applied once the views exist. Mode 0 uses
 * the standard style with a dismiss button; any other mode uses the detail floating style without
 * one.
 */
package ui.tooltip;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.ViewGroupUtils;

import app.ui.theme.DarkModeUtils;
import resources.Attrs;
import resources.Dimens;
import resources.Ids;
import resources.Layouts;
import resources.Styleables;
import resources.Styles;
import com.coui.appcompat.textutil.COUIChangeTextUtil;

public class ToolTipPresenter implements ToolTipView {

    /**
     * Receives dismissToolTip when the dismiss icon is clicked in mode 0.
     */
    public CategoryCompressViewModel dismissListener;

    public Context mContext;
    public ImageView mDismissView;
    public TextView mText;
    public int mToolTipMode;
    public ScrollView scrollView;

    public CharSequence mTextString = null;
    /**
     * Pair of default style attribute and default style resource, filled by getStyleAttrs and read
     * by attachTo; it stays unset until getStyleAttrs runs.
     */
    public int[] mStyleAttrs = new int[2];

    /**
     * Carries the initial text, which the presenter copies at construction.
     */
    public static class Builder {
        public CharSequence mText;

        public ToolTipPresenter build() {
            return new ToolTipPresenter(this);
        }
    }

    public ToolTipPresenter(Builder builder) {
        this.mTextString = builder.mText;
    }

    @Override
    public int getLayoutId() {
        return Layouts.coui_tool_tips_layout;
    }

    @Override
    public void init(CategoryCompressViewModel categoryCompressViewModel, Context context, int toolTipMode) {
        this.dismissListener = categoryCompressViewModel;
        this.mContext = context;
        this.mToolTipMode = toolTipMode;
    }

    /**
     * Chooses the dark or light variant from the current dark mode on each call, reusing and
     * returning the same array instance.
     */
    @Override
    public int[] getStyleAttrs() {
        if (this.mToolTipMode == 0) {
            this.mStyleAttrs[0] = Attrs.couiToolTipsStyle;
            this.mStyleAttrs[1] = DarkModeUtils.isDarkMode(this.mContext) ? Styles.COUIToolTips_Dark : Styles.COUIToolTips;
        } else {
            this.mStyleAttrs[0] = Attrs.couiToolTipsDetailFloatingStyle;
            this.mStyleAttrs[1] = DarkModeUtils.isDarkMode(this.mContext) ? Styles.COUIToolTips_DetailFloating_Dark : Styles.COUIToolTips_DetailFloating;
        }
        return this.mStyleAttrs;
    }

    @Override
    public void attachTo(final ViewGroup viewGroup) {
        int dimensionPixelSize;
        Context context = this.mContext;
        // Reads gravity, four margins and the text colour from the styleable, using the chosen
        // attribute and style as defaults. The array is recycled right after, so every value is
        // copied out first.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(null, Styleables.COUIToolTips, this.mStyleAttrs[0], this.mStyleAttrs[1]);
        int i = obtainStyledAttributes.getInt(Styleables.COUIToolTips_couiToolTipsContainerLayoutGravity, 0);
        int dimensionPixelSize2 = obtainStyledAttributes.getDimensionPixelSize(Styleables.COUIToolTips_couiToolTipsContainerLayoutMarginStart, 0);
        int dimensionPixelSize3 = obtainStyledAttributes.getDimensionPixelSize(Styleables.COUIToolTips_couiToolTipsContainerLayoutMarginTop, 0);
        int dimensionPixelSize4 = obtainStyledAttributes.getDimensionPixelSize(Styleables.COUIToolTips_couiToolTipsContainerLayoutMarginEnd, 0);
        int dimensionPixelSize5 = obtainStyledAttributes.getDimensionPixelSize(Styleables.COUIToolTips_couiToolTipsContainerLayoutMarginBottom, 0);
        ColorStateList colorStateList = obtainStyledAttributes.getColorStateList(Styleables.COUIToolTips_couiToolTipsContentTextColor);
        obtainStyledAttributes.recycle();
        this.mText = (TextView) viewGroup.findViewById(Ids.contentTv);
        this.mText.setMovementMethod(LinkMovementMethod.getInstance());
        this.scrollView = (ScrollView) viewGroup.findViewById(Ids.scrollView);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.scrollView.getLayoutParams();
        layoutParams.gravity = i;
        // setMargins sets left and right, then the start and end calls override them relative to
        // layout direction, so RTL layouts mirror the margins.
        layoutParams.setMargins(dimensionPixelSize2, dimensionPixelSize3, dimensionPixelSize4, dimensionPixelSize5);
        layoutParams.setMarginStart(dimensionPixelSize2);
        layoutParams.setMarginEnd(dimensionPixelSize4);
        this.scrollView.setLayoutParams(layoutParams);
        float fontScale = this.mContext.getResources().getConfiguration().fontScale;
        if (this.mToolTipMode == 0) {
            dimensionPixelSize = this.mContext.getResources().getDimensionPixelSize(Dimens.tool_tips_content_text_size);
        } else {
            dimensionPixelSize = this.mContext.getResources().getDimensionPixelSize(Dimens.detail_floating_content_text_size);
        }
        // Unit 0 means pixels, matching the pixel size read above. The base size is adjusted for
        // the user's font scale by the text utility before it is applied.
        this.mText.setTextSize(0, (int) COUIChangeTextUtil.getSuitableFontSize(dimensionPixelSize, fontScale, 4));
        if (colorStateList != null) {
            this.mText.setTextColor(colorStateList);
        }
        // Applies text buffered by the builder or by an earlier setText; empty text leaves the
        // layout's own text.
        if (!TextUtils.isEmpty(this.mTextString)) {
            this.mText.setText(this.mTextString);
        }
        this.mDismissView = (ImageView) viewGroup.findViewById(Ids.dismissIv);
        // Only mode 0 shows the dismiss button.
        if (this.mToolTipMode == 0) {
            this.mDismissView.setVisibility(View.VISIBLE);
            this.mDismissView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToolTipPresenter.this.dismissListener.dismissToolTip();
                }
            });
        } else {
            this.mDismissView.setVisibility(View.GONE);
        }
        final int dimensionPixelOffset = this.mContext.getResources().getDimensionPixelOffset(Dimens.couiToolTipsCancelButtonInsects);
        // Enlarges the touch area of the dismiss icon once it has been laid out
        this.mDismissView.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                ViewGroupUtils.getDescendantRect(viewGroup, ToolTipPresenter.this.mDismissView, rect);
                rect.inset(-dimensionPixelOffset, -dimensionPixelOffset);
                viewGroup.setTouchDelegate(new TouchDelegate(rect, ToolTipPresenter.this.mDismissView));
            }
        });
    }

    @Override
    public int getMaxWidth() {
        return this.mContext.getResources().getDimensionPixelSize(Dimens.tool_tips_max_width);
    }

    @Override
    public int measureWidth(int maxWidth, ViewGroup viewGroup) {
        // Caps the container's measured width at the maximum; for example, a measured width of 700
        // with a max of 600 gives 600.
        return Math.min(viewGroup.getMeasuredWidth(), maxWidth);
    }

    /**
     * Requires attachTo to have run, because scrollView is read. The text's max width is the
     * tooltip width minus the container padding and the scroll view margins, e.g. 600 - 16 - 16 -
     * 12 - 12 = 544.
     */
    @Override
    public void updateMaxWidth(ViewGroup viewGroup, int maxWidth) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.scrollView.getLayoutParams();
        this.mText.setMaxWidth((maxWidth - viewGroup.getPaddingLeft()) - viewGroup.getPaddingRight() - layoutParams.leftMargin - layoutParams.rightMargin);
    }

    /**
     * Before attachTo the text is only stored, and attachTo shows it later; afterwards it goes
     * straight to the view.
     */
    @Override
    public void setText(CharSequence charSequence) {
        TextView textView = this.mText;
        if (textView != null) {
            textView.setText(charSequence);
        } else {
            this.mTextString = charSequence;
        }
    }

    /**
     * Ignored before attachTo, in which case the colour from the style applies instead.
     */
    @Override
    public void setContentTextColor(ColorStateList colorStateList) {
        TextView textView = this.mText;
        if (textView != null) {
            textView.setTextColor(colorStateList);
        }
    }

    /**
     * Does nothing; dismissal goes through the listener.
     */
    @Override
    public void dismiss() {
    }
}
