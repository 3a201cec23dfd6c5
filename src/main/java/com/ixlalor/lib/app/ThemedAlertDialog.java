/*
 * A Dialog whose content and key handling go to an OPAlertController built with the dialog's own
 * context and window. Builder collects title, message, icon, buttons, items, a custom view and
 * listeners in one AlertParams object. create builds a dialog, lets the params apply themselves to
 * its controller, then sets cancel behaviour and listeners. The controller installs its content
 * only in onCreate, which Dialog runs when the dialog is first shown. resolveThemeId turns 0 or
 * any other value below 0x01000000 into the alertDialogTheme resource of the context's theme.
 */
package com.ixlalor.lib.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;

public class ThemedAlertDialog extends Dialog implements DialogInterface {
    /**
     * Assigned only in the constructor; the setters below forward to it.
     */
    private OPAlertController alertController;
    /**
     * The context passed in, which may differ from getContext, the themed context the Dialog
     * superclass holds.
     */
    protected Context context;

    public static class Builder {
        /**
         * One params object is changed by every setter, so calling create twice builds two dialogs
         * from the same values.
         */
        private final OPAlertController.AlertParams params;

        public Builder(Context context) {
            this.params = new OPAlertController.AlertParams(context);
        }

        public Builder(Context context, int theme) {
            // The theme is resolved first, so passing 0 wraps the context in the alertDialogTheme
            // of the caller's theme.
            this.params = new OPAlertController.AlertParams(new ContextThemeWrapper(context, ThemedAlertDialog.resolveThemeId(context, theme)));
        }

        public Context getContext() {
            return this.params.context;
        }

        public Builder setTitle(int titleId) {
            // Resource text is looked up at call time through the params context, which is the
            // themed wrapper when the two-argument constructor was used.
            this.params.title = this.params.context.getText(titleId);
            return this;
        }

        public Builder setTitleText(CharSequence title) {
            this.params.title = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            this.params.message = this.params.context.getText(messageId);
            return this;
        }

        public Builder setMessageText(CharSequence message) {
            this.params.message = message;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            this.params.icon = icon;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.params.cancelable = cancelable;
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener onCancelListener) {
            this.params.onCancelListener = onCancelListener;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener onDismissListener) {
            this.params.onDismissListener = onDismissListener;
            return this;
        }

        public Builder setOnKeyListener(OnKeyListener onKeyListener) {
            this.params.onKeyListener = onKeyListener;
            return this;
        }

        public Builder setPositiveButton(int textId, OnClickListener listener) {
            this.params.positiveButtonText = this.params.context.getText(textId);
            this.params.positiveButtonListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            this.params.positiveButtonText = text;
            this.params.positiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, OnClickListener listener) {
            this.params.negativeButtonText = this.params.context.getText(textId);
            this.params.negativeButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
            this.params.negativeButtonText = text;
            this.params.negativeButtonListener = listener;
            return this;
        }

        public Builder setButtonsInverted(boolean buttonsInverted) {
            this.params.buttonsInverted = buttonsInverted;
            return this;
        }

        public Builder setView(View view) {
            this.params.view = view;
            // Resets the spacing fields so a view set here carries no spacing values from earlier
            // calls.
            this.params.viewSpacingLeft = 0;
            this.params.viewSpacingSpecified = false;
            return this;
        }

        public Builder setItems(CharSequence[] items, OnClickListener listener) {
            this.params.items = items;
            this.params.itemsListener = listener;
            return this;
        }

        /**
         * Unlike the two-argument form, this marks the list single-choice with defaultClicked as
         * the checked item.
         */
        public Builder setItems(CharSequence[] items, int defaultClicked, OnClickListener listener) {
            this.params.items = items;
            this.params.itemsListener = listener;
            this.params.checkedItem = defaultClicked;
            this.params.isSingleChoice = true;
            return this;
        }

        public Builder setSingleChoiceItems(int itemsId, int checkedItem, OnClickListener listener) {
            this.params.items = this.params.context.getResources().getTextArray(itemsId);
            this.params.itemsListener = listener;
            this.params.checkedItem = checkedItem;
            this.params.isSingleChoice = true;
            return this;
        }

        public ThemedAlertDialog create() {
            // Uses theme 0, so the dialog resolves alertDialogTheme from params.context, which
            // after the two-argument constructor is already the themed wrapper.
            ThemedAlertDialog dialog = new ThemedAlertDialog(this.params.context);
            this.params.apply(dialog.alertController);
            dialog.setCancelable(this.params.cancelable);
            if (this.params.cancelable) {
                // Outside touches cancel only when the dialog is cancelable; otherwise that
                // setting is not touched here.
                dialog.setCanceledOnTouchOutside(true);
            }
            // Null cancel and dismiss listeners are passed through as well, while the key listener
            // is set only when present.
            dialog.setOnCancelListener(this.params.onCancelListener);
            dialog.setOnDismissListener(this.params.onDismissListener);
            if (this.params.onKeyListener != null) {
                dialog.setOnKeyListener(this.params.onKeyListener);
            }
            return dialog;
        }

        public ThemedAlertDialog createAndShow() {
            ThemedAlertDialog dialog = create();
            // The first show runs onCreate, which installs the controller's content.
            dialog.show();
            return dialog;
        }
    }

    protected ThemedAlertDialog(Context context) {
        // The id resolved here passes unchanged through the second resolveThemeId call in the
        // three-argument constructor, since valid resource ids are at least 0x01000000.
        this(context, resolveThemeId(context, 0), true);
    }

    protected ThemedAlertDialog(Context context, int theme) {
        this(context, theme, true);
    }

    ThemedAlertDialog(Context context, int theme, boolean createThemeContextWrapper) {
        super(context, resolveThemeId(context, theme));
        // Built after super, so getContext and getWindow are those of the themed dialog.
        this.alertController = new OPAlertController(getContext(), this, getWindow());
        this.context = context;
    }

    static int resolveThemeId(Context context, int themeId) {
        // Values from 0x01000000 upwards are already resource ids
        if (themeId >= 16777216) {
            return themeId;
        }
        TypedValue outValue = new TypedValue();
        // Example: themeId 0 resolves to the resource android:alertDialogTheme points to in the
        // context's theme; if the attribute is unset, the new TypedValue keeps resourceId 0.
        context.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, outValue, true);
        return outValue.resourceId;
    }

    protected void setTitleResource(int resid) {
        this.alertController.setTitle(resid);
    }

    public void setButton(int whichButton, CharSequence text, OnClickListener listener) {
        this.alertController.setButton(whichButton, text, listener, null);
    }

    public void setCustomView(View customView) {
        this.alertController.setCustomView(customView);
    }

    public void setMessage(CharSequence message) {
        this.alertController.setMessage(message);
    }

    @Override
    public void onAttachedToWindow() {
        // Applies only when an owner activity is set and is in multi-window mode; the same flags
        // are cleared and then added again.
        if (getOwnerActivity() != null && getOwnerActivity().isInMultiWindowMode()) {
            getWindow().clearFlags(65792);
            getWindow().addFlags(65792);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is installed here rather than in the constructor, so it reflects params already
        // applied by Builder.create.
        this.alertController.installContent();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The controller sees each key first, and only keys it does not handle reach Dialog's
        // default handling.
        if (this.alertController.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (this.alertController.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Updates both the window title through Dialog and the controller's own title.
        super.setTitle(title);
        this.alertController.setTitle(title);
    }
}
