package app.ui.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.oplus.anim.EffectiveAnimationView;

import dialog.AlertDialogBuilder;

import dialogbase.AbstractDecompressor;

import resources.Ids;
import resources.Styles;

/**
 * Non-cancelable dialog with a rotating progress animation.
 */
public class ProgressDialog extends AbstractDecompressor {

    /**
     * Dialog.
     */
    public AlertDialog dialog;

    /**
     * Create ProgressDialog.
     *
     * @param context the context.
     */
    public ProgressDialog(Context context) {
        super(context);
    }

    /**
     * create Alert dialog.
     *
     * @param theme dialog style theme.
     * @param message message.
     */
    @Override
    public void createProgressDialog(int theme, String message) {
        // Not cancelable, so back presses and outside taps do not close it. Code must dismiss it.
        // Stored in both the base field and dialog.
        progressDialog = dialog
                = new AlertDialogBuilder(appContext, theme, Styles.COUIAlertDialog_Rotating)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(message)
                .setCancelable(false)
                .create();

    }

    /**
     * show dialog and start the progress animation.
     */
    @Override
    public void showProgress() {
        // Does nothing before createProgressDialog.
        if (dialog != null) {
            dialog.show();
            // Looked up after show() so the dialog's views exist. If the view is missing, the
            // dialog stays shown without the call below.
            final EffectiveAnimationView view = dialog.findViewById(Ids.progress);
            if (view != null) {
                view.y();
            }
        }
    }

}
