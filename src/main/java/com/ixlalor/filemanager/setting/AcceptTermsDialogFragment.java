/*
 * Shows a terms-of-service dialog whose positive button saves the checkbox state in shared
 * settings and then calls a TermsAcceptListener, while tapping the service text opens
 * PrivacyPolicyActivity. A listener cannot be written into a Bundle, so onSaveInstanceState keeps
 * it in a static soft reference along with its hash code, and onCreateDialog takes it back after
 * the fragment is recreated.
 */
package com.ixlalor.filemanager.setting;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.lib.app.ThemedAlertDialog;
import com.ixlalor.lib.widget.button.OPCheckBox;

import java.lang.ref.SoftReference;

public class AcceptTermsDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, View.OnClickListener {
    /**
     * All instances share this field. It holds the listener only from onSaveInstanceState until
     * the next onCreateDialog that gets saved state, and the garbage collector may clear it in
     * between.
     */
    private static SoftReference<TermsAcceptListener> listenerRef;
    private View contentView;
    private OPCheckBox checkBox;
    private TermsAcceptListener listener;
    private TextView serviceTextView;

    public interface TermsAcceptListener {
        void onAccepted();
    }

    private View createContentView(Context context) {
        contentView = LayoutInflater.from(context).inflate(R.layout.la_accept_terms_of_service_dialog, null);
        serviceTextView = (TextView) contentView.findViewById(R.id.viewService);
        checkBox = (OPCheckBox) contentView.findViewById(R.id.checkBox);
        serviceTextView.setOnClickListener(this);
        return contentView;
    }

    public void setListener(TermsAcceptListener listener) {
        this.listener = listener;
    }

    /**
     * Acts only on the positive button and only when a listener is set; if checkBox is null, the
     * setting write is skipped but the listener is still called.
     */
    public void onClick(DialogInterface dialogInterface, int i) {
        if (i == DialogInterface.BUTTON_POSITIVE && this.listener != null) {
            if (this.checkBox != null) {
                SharePreferenceUtil.setAcceptTermsOfService(this.getContext(), this.checkBox.isChecked());
            }

            this.listener.onAccepted();
        }
    }

    public void onClick(View view) {
        if (view == serviceTextView) {
            startActivity(new Intent(getContext(), PrivacyPolicyActivity.class));
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = savedInstanceState;
        if (bundle != null) {
            // Restore the listener saved before the fragment was recreated
            SoftReference softReference = listenerRef;
            if (softReference != null) {
                TermsAcceptListener restored = (TermsAcceptListener) softReference.get();
                // The hash check ties the soft reference to the listener this fragment saved
                // rather than one stored by another instance.
                if (restored != null && bundle.getInt("listener_hashcode") == restored.hashCode()) {
                    setListener(restored);
                }

                // Cleared whether or not the hash matched, so the stored reference is used by at
                // most one restore.
                listenerRef = null;
            }
        }

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());
        builder.setTitle(R.string.terms_dialog_title);
        builder.setView(createContentView(getContext()));
        builder.setPositiveButton(R.string.terms_dialog_positive_button, this);
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (listener != null) {
            outState.putInt("listener_hashcode", listener.hashCode());
            listenerRef = new SoftReference(listener);
        }
    }
}
