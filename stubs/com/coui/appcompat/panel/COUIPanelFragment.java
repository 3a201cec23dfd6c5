package com.coui.appcompat.panel;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.coui.appcompat.toolbar.COUIToolbar;

/**
 * Stand-in for the com.coui widget kit's COUIPanelFragment: a Fragment drawn as a bottom panel: a drag handle, a COUIToolbar and a content area that initView fills.
 */
public class COUIPanelFragment extends Fragment {
    private View dragView;
    private COUIToolbar toolbar;
    private FrameLayout contentView;
    private Runnable onBackInvokedLocalListener;
    private View.OnTouchListener outSideViewOnTouchListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        dragView = new View(context);
        root.addView(dragView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        toolbar = new COUIToolbar(context);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView = new FrameLayout(context);
        root.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    /** Called once the panel's views exist; subclasses add their content to getContentView(). */
    public void initView(View view) {
    }

    /** Called by the owning bottom sheet each time it is shown. */
    public void onShow(Boolean isShowOnFirstPanel) {
    }

    public View getDragView() {
        return dragView;
    }

    public void hideDragView() {
        if (dragView != null) {
            dragView.setVisibility(View.GONE);
        }
    }

    public COUIToolbar getToolbar() {
        return toolbar;
    }

    /** What a back press on the panel runs instead of dismissing it. */
    public void setOnBackInvokedLocalListener(Runnable listener) {
        onBackInvokedLocalListener = listener;
    }

    public Runnable getOnBackInvokedLocalListener() {
        return onBackInvokedLocalListener;
    }

    /** Puts the key listener on the dialog of the bottom sheet that shows this panel. */
    public void setDialogOnKeyListener(DialogInterface.OnKeyListener listener) {
        Fragment parent = getParentFragment();
        if (parent instanceof DialogFragment && ((DialogFragment) parent).getDialog() != null) {
            ((DialogFragment) parent).getDialog().setOnKeyListener(listener);
        }
    }

    public View getContentView() {
        return contentView;
    }

    /** The toolbar the panel shows (the panel's own one, set up by the caller). */
    public void setToolbar(COUIToolbar toolbar) {
        this.toolbar = toolbar;
    }

    /** Touches on the area around the panel; this stand-in's sheet leaves no such area, so it is kept only. */
    public void setOutSideViewOnTouchListener(View.OnTouchListener listener) {
        outSideViewOnTouchListener = listener;
    }
}
