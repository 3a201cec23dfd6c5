package com.coui.appcompat.panel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * Stand-in for the com.coui widget kit's COUIBottomSheetDialogFragment: a DialogFragment showing a COUIBottomSheetDialog whose content is the main COUIPanelFragment.
 */
public class COUIBottomSheetDialogFragment extends AppCompatDialogFragment {
    private COUIPanelFragment mainPanelFragment;
    private DialogInterface.OnDismissListener onDismissListener;
    private boolean isShowInMaxHeight;
    private int height;

    public void setMainPanelFragment(COUIPanelFragment fragment) {
        mainPanelFragment = fragment;
    }

    public COUIPanelFragment getMainPanelFragment() {
        return mainPanelFragment;
    }

    /** Whether the sheet opens at its full height; this stand-in always lays the panel out at its own height. */
    public void setIsShowInMaxHeight(boolean showInMaxHeight) {
        isShowInMaxHeight = showInMaxHeight;
    }

    /** The sheet's height in pixels (0: the panel's own height). */
    public void setHeight(int height) {
        this.height = height;
    }

    /** The sheet's bounce that tells a first back press or outside tap was seen; this stand-in doesn't animate. */
    public void doFeedbackAnimation() {
    }

    /** Puts another panel in the place of the one shown (the new main panel). */
    public void replacePanelFragment(COUIPanelFragment fragment) {
        mainPanelFragment = fragment;
        View root = getView();
        if (root != null && isAdded()) {
            getChildFragmentManager().beginTransaction().replace(root.getId(), fragment).commitNow();
        }
    }

    /** The kit closes the sheet through its dialog, so a dismiss listener set on the dialog itself runs too (DialogFragment.dismiss clears it first). */
    @Override
    public void dismiss() {
        Dialog dialog = getDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        } else {
            super.dismiss();
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new COUIBottomSheetDialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                Runnable local = mainPanelFragment == null ? null : mainPanelFragment.getOnBackInvokedLocalListener();
                if (local != null) {
                    local.run();
                } else {
                    super.onBackPressed();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setId(View.generateViewId());
        root.setMinimumHeight(height);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mainPanelFragment != null && savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(view.getId(), mainPanelFragment).commitNow();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mainPanelFragment != null && mainPanelFragment.isAdded()) {
            mainPanelFragment.onShow(true);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
