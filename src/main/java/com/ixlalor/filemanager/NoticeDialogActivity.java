package com.ixlalor.filemanager;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixlalor.lib.app.ThemedAlertDialog;

/**
 * Started by UninstallProvider when the app may not be removed yet: tells the user that the safe
 * box still holds files, and closes with the dialog.
 */
public class NoticeDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        builder.setTitle(R.string.safebox);
        builder.setMessage(R.string.uninstall_safebox_not_empty);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        builder.createAndShow();
    }
}
