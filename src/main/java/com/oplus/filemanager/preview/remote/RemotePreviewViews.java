/*
 * Extends PreviewInfoView with accessors for the widgets a remote preview exposes, so callers can
 * fill in its text, icon, action button and layout parts without knowing the concrete view class.
 * Every member is a getter, and no behavior is defined here.
 */
package com.oplus.filemanager.preview.remote;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.coui.appcompat.button.COUIButton;
import com.velvatra.common.view.TextViewSnippet;
import com.oplus.filemanager.preview.core.PreviewInfoView;
import com.oplus.filemanager.preview.widget.PreviewScrollView;

public interface RemotePreviewViews extends PreviewInfoView {
    COUIButton getActionButton();

    AppCompatImageView getIconView();

    ConstraintLayout getContainerLayout();

    TextViewSnippet getSnippetView();

    ConstraintLayout getFooterLayout();

    AppCompatTextView getDescView();

    PreviewScrollView getScrollView();

    View getDividerView();

    AppCompatTextView getSubtitleView();

    AppCompatTextView getTitleView();
}
