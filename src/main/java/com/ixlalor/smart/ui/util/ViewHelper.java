/*
 * Helps bind smart card text and tune views: it sets a description or hides its view, runs an
 * action after an optional confirm dialog, and widens a view's touch area through its parent. The
 * touch work is posted to the parent and runs later on the UI thread.
 */
package com.ixlalor.smart.ui.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.TextView;

import app.smart.card.SmartCard;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.lib.widget.button.OPCheckBox;
import com.ixlalor.smart.widget.SmartCleanConfirmDialog;

public class ViewHelper {

    /**
     * Does nothing when the item or view is null, or when the view has no R.id.description child;
     * an empty description hides that child with GONE.
     */
    public static void bindDescription(SmartCard item, View view) {
        if (item == null || view == null) {
            return;
        }
        final TextView tvDes = view.findViewById(R.id.description);
        if (tvDes != null) {
            if (item != null && !TextUtils.isEmpty(item.getDescription(view.getContext()))) {
                tvDes.setText(item.getDescription(view.getContext()));
            } else {
                tvDes.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null or empty description hides the description view instead of showing blank text.
     */
    public static void setDescriptionText(String description, View view) {
        if (view == null) {
            return;
        }
        final TextView tvDes = view.findViewById(R.id.description);
        if (tvDes != null) {
            if (!TextUtils.isEmpty(description)) {
                tvDes.setText(description);
            } else {
                tvDes.setVisibility(View.GONE);
            }
        }
    }


    /**
     * When the skip-confirm preference is set, the callback runs at once. Otherwise a non-Activity
     * context returns silently without calling it, because the dialog needs an Activity's fragment
     * manager.
     */
    public static void confirmThen(Context context, int description, SmartCleanConfirmDialog.OnConfirmListener callBack) {
        if (SharePreferenceUtil.isNotShowSmartCleanConfirm(context)) {
            callBack.onConfirm();
            return;
        }
        if (!(context instanceof Activity)) {
            return;
        }
        SmartCleanConfirmDialog confirmDialog = new SmartCleanConfirmDialog();
        confirmDialog.setMessage(context.getString(description));
        confirmDialog.setOnConfirmListener(callBack);
        confirmDialog.show(((Activity) context).getFragmentManager(), "smart-clean-confirm-dialog");
    }

    public static void expandTouchAreaEvenly(View view, int delta) {
        expandTouchArea(view, delta, delta, delta, delta);
    }

    /**
     * A null view or one with no parent is ignored. The parent must be a View because of the cast.
     */
    public static void expandTouchArea(final View view, final int left, final int top, final int right, final int bottom) {
        if (null == view || null == view.getParent()) {
            return;
        }
        final View parent = (View) view.getParent();
        // Posted so that getHitRect runs later on the UI thread and reads the view's laid-out
        // bounds; a parent holds one touch delegate, so each call replaces any earlier one.
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect r = new Rect();
                view.setEnabled(true);
                view.getHitRect(r);
                // E.g. a hit rect from (10,10) to (30,30) expanded by 100 on each side becomes
                // (-90,-90) to (130,130).
                r.left -= left;
                r.top -= top;
                r.right += right;
                r.bottom += bottom;
                TouchDelegate touchDelegate = new TouchDelegate(r, view);
                parent.setTouchDelegate(touchDelegate);
            }
        });
    }

    /**
     * Widens the check box's touch area by 100 pixels on every side.
     */
    public static void expandCheckBoxTouchArea(OPCheckBox checkBox) {
        expandTouchAreaEvenly(checkBox, 100);
    }
}
