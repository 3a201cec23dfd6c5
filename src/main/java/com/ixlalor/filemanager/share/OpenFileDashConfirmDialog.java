/*
 * Asks the user to confirm an action in a dialog that contains a checkbox. On the positive button,
 * it saves the checkbox state to preferences and then notifies a ConfirmListener. A re-created
 * fragment does not get its listener field back. To cover this, onSaveInstanceState writes the
 * listener's hashCode into the bundle and parks the listener in a static SoftReference.
 * onCreateDialog reattaches it only when the hashes match, and then clears the reference.
 */
package com.ixlalor.filemanager.share;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.lib.app.ThemedAlertDialog;
import com.ixlalor.lib.widget.button.OPCheckBox;

import java.lang.ref.SoftReference;

public class OpenFileDashConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private OPCheckBox checkBox;
    private View contentView;
    /**
     * Set by the caller after construction; it is not part of the fragment's saved arguments.
     */
    private ConfirmListener listener;
    public OpenFileDashConfirmDialog(){

    }

    /**
     * Must run before any click is handled, because onClick reads the checkBox assigned here.
     */
    private View createContentView(Context context) {
        contentView = LayoutInflater.from(context).inflate(R.layout.la_open_file_dash_confirm_dialog, null);
        this.checkBox = (OPCheckBox)contentView.findViewById(R.id.checkBox);
        return contentView;
    }



    public void setListener(OpenFileDashConfirmDialog.ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Cancel has a null listener. If no ConfirmListener is set, even the positive button saves
        // nothing.
        if (i == DialogInterface.BUTTON_POSITIVE && this.listener != null) {
            if (checkBox != null){
                SharePreferenceUtil.setNotShowFileDashConfirm(getContext(), checkBox.isChecked());
            }
            this.listener.onConfirmed();
        }
    }

    public interface ConfirmListener {
         void onConfirmed();
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (savedInstanceState != null && pendingListenerRef != null) {
            OpenFileDashConfirmDialog.ConfirmListener recoverFromListener = pendingListenerRef.get();
            // The listener stays null if the soft reference was cleared or holds a different
            // dialog's listener, because then the stored hash does not match.
            if (recoverFromListener != null && savedInstanceState != null && savedInstanceState.getInt("listener_hashcode") == recoverFromListener.hashCode()) {
                setListener(recoverFromListener);
            }
            pendingListenerRef = null;
        }

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());
        builder.setTitle(R.string.open_file_dash_confirm_title);
        builder.setView(createContentView(getContext()));
        builder.setPositiveButton(R.string.open_file_dash_confirm_ok, this);
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
    /**
     * Static, so all instances share one slot: the last save wins, and the first dialog that
     * restores consumes it.
     */
    private static SoftReference<ConfirmListener> pendingListenerRef;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.listener != null) {
            outState.putInt("listener_hashcode", this.listener.hashCode());
            pendingListenerRef = new SoftReference<ConfirmListener>(this.listener);
        }
    }
}
