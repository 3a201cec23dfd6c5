/*
 * Shows a themed alert dialog with an OK and a Cancel button that warns about airplane mode.
 */
package com.ixlalor.filemanager.share;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixlalor.filemanager.R;
import com.ixlalor.lib.app.ThemedAlertDialog;

public class AirplaneModeWarningDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * The framework needs this public no-argument constructor to re-create the fragment, for
     * example after a configuration change.
     */
    public AirplaneModeWarningDialog(){

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());
        builder.setMessage(R.string.airplane_mode_on_warning);
        builder.setPositiveButton(android.R.string.ok, this);
        // Cancel has no listener, so it only dismisses the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
