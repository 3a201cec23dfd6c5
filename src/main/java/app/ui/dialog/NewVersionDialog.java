package app.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;

import dialog.AlertDialogBuilder;

import config.ConfigManager;

import dialogbase.BaseDialog;

import resources.Ids;
import resources.Strings;
import resources.Styles;

import android.view.ContextThemeWrapper;

/**
 * A dialog for new version.
 */
public class NewVersionDialog extends BaseDialog {

    /**
     * Dialog.
     */
    public AlertDialog dialog;

    /**
     * @param context The context to use for the dialog.
     * @param theme   The theme passed on to the base dialog.
     */
    public NewVersionDialog(Context context, Integer theme) {
        super(context, theme);
    }

    /**
     * Creates the dialog.
     *
     * @param view  View.
     * @param theme The theme to apply to the dialog.
     */
    @Override
    public void createDialog(View view, int theme) {
        // Wraps the caller's context in a fixed theme. The theme argument only reaches the builder
        // below.
        final ContextThemeWrapper contextThemeWrapper
                = new ContextThemeWrapper(context, Styles.Theme_COUI_Main);
        // Applied to the wrapper before the builder is created, so the dialog is built from the
        // configured context.
        ConfigManager.getInstance().apply(contextThemeWrapper);
        // Stored in both fields. The base class works through baseDialog, and this class reads
        // dialog.
        baseDialog = dialog
                = new AlertDialogBuilder(contextThemeWrapper, theme)
                .setTitle(Strings.sau_dialog_new_version)
                .setView(view)
                .create();
    }

    /**
     * Sets the button texts.
     * @param negative Negative button text.
     * @param positive Positive button text.
     */
    @Override
    public void setButtons(String negative, String positive) {
        // Does nothing before createDialog. Both buttons share one listener, which is fetched once
        // per button.
        if (dialog != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negative,
                    getButtonListener());
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positive,
                    getButtonListener());
        }
    }

    /**
     * show.
     */
    @Override
    public void show() {
        // Showing before createDialog does nothing.
        if (dialog != null) {
            dialog.show();
            // Runs after show() because the panel is looked up among the shown dialog's views.
            adjustCustomPanelWeight();
        }
    }

    /**
     * Gives the customPanel a layout weight of 1.
     */
    public final void adjustCustomPanelWeight() {
        // Assumes dialog is non-null. Inside this class it is called only from show after that
        // check.
        final View customPanel = dialog.findViewById(Ids.customPanel);
        if (customPanel != null) {
            final ViewGroup.LayoutParams layoutParams = customPanel.getLayoutParams();
            if (layoutParams != null) {
                // The params can be either type, and the two classes are unrelated, so at most one
                // of these casts applies.
                if (layoutParams instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) layoutParams).weight = 1f;
                }
                if (layoutParams instanceof LinearLayoutCompat.LayoutParams) {
                    ((LinearLayoutCompat.LayoutParams) layoutParams).weight = 1f;
                }
                // Setting the params again requests a new layout. Changing the weight alone would
                // not be laid out.
                customPanel.setLayoutParams(layoutParams);
            }
        }
    }
}
