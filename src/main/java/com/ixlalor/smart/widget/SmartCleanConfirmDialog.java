/*
 * Shows a confirmation with a message and a checkbox inflated from a layout. Only OK reaches the
 * listener, and just before that the checkbox state is saved through SharePreferenceUtil. The
 * message must be set before the dialog is created, since onCreateDialog reads it once.
 */
package com.ixlalor.smart.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.lib.widget.button.OPCheckBox;

/**
 * Asks before a smart clean. The checkbox, saved on confirm, lets ViewHelper.confirmThen skip the
 * dialog from then on.
 */
public class SmartCleanConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private String message;
    private OnConfirmListener listener;
    private OPCheckBox checkBox;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.smart_clean_confirm_dialog, null);
        // The checkbox is kept so onClick can read its state; it is null until onCreateDialog
        // runs.
        checkBox = contentView.findViewById(R.id.checkBox);
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setView(contentView)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no listener set, OK neither saves the checkbox nor confirms. Cancel has a null
        // listener and only closes the dialog.
        if (which == DialogInterface.BUTTON_POSITIVE && listener != null) {
            // The preference is saved before onConfirm, so it is already updated when the listener
            // runs.
            SharePreferenceUtil.setNotShowSmartCleanConfirm(getActivity(), checkBox.isChecked());
            listener.onConfirm();
        }
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
