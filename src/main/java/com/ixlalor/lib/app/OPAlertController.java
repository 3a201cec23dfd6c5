/*
 * Keeps a dialog's content settings and builds the whole view tree in code in installContent, then
 * sets it on the window. AlertParams.apply writes a builder's values straight into the fields, and
 * installContent reads them once. After installContent, setTitle, setMessage and setCustomView
 * also update the live views, because those view fields are then non-null. Buttons and list items
 * call back with the dialog as the source. Buttons always dismiss the dialog afterward, and list
 * items dismiss it only when the list is not single choice.
 */
package com.ixlalor.lib.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Builds and drives the content of a ThemedAlertDialog: title, message, a custom view or a list
 * of items (single choice when a checked item is given), and the positive and negative buttons.
 */
public class OPAlertController {

    private final Context context;

    private final DialogInterface dialog;

    private final Window window;

    private CharSequence title;

    private CharSequence message;

    private Drawable icon;

    private View customView;

    private CharSequence[] items;

    private DialogInterface.OnClickListener itemsListener;

    /**
     * A value of -1 means no item is checked. It is used only when singleChoice is true.
     */
    private int checkedItem = -1;

    /**
     * Picks the single-choice row layout and check mode, and stops item clicks from dismissing the
     * dialog.
     */
    private boolean singleChoice;

    /**
     * When true, the positive button goes before the negative one in the button row.
     */
    private boolean buttonsInverted;

    private CharSequence positiveText;

    private DialogInterface.OnClickListener positiveListener;

    private CharSequence negativeText;

    private DialogInterface.OnClickListener negativeListener;

    /**
     * titleView, messageView and customPanel stay null until installContent runs. The setters test
     * them to tell whether there is a live view to update yet.
     */
    private TextView titleView;

    private TextView messageView;

    private ViewGroup customPanel;

    public OPAlertController(Context context, DialogInterface dialog, Window window) {
        this.context = context;
        this.dialog = dialog;
        this.window = window;
    }

    public void setTitle(int resId) {
        setTitle(context.getText(resId));
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
            // A null title hides the row instead of showing an empty line.
            titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        }
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
            messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
        }
    }

    public void setCustomView(View view) {
        this.customView = view;
        if (customPanel != null) {
            // Clearing first leaves only the newest custom view in the panel.
            customPanel.removeAllViews();
            customPanel.addView(view);
        }
    }

    /** Sets the positive (BUTTON_POSITIVE) or negative (BUTTON_NEGATIVE) button. */
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener, Message message) {
        // Only the stored text and listener change. Buttons already built by installContent keep
        // what they had, and ids other than positive and negative change nothing.
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            positiveText = text;
            positiveListener = listener;
        } else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
            negativeText = text;
            negativeListener = listener;
        }
    }

    /**
     * Always returns false, so the controller claims no key event.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Must run after the fields are filled, for example by AlertParams.apply. Later calls to
     * setTitle, setMessage and setCustomView still reach the views, but later button, icon and
     * list settings do not.
     */
    public void installContent() {
        // The root has 24dp padding on three sides and 8dp at the bottom; at density 2.0 that is
        // 48px and 16px.
        int padding = dp(24);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, dp(8));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // The icon is read only here, at the start side of the title.
        titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        root.addView(titleView);
        // Calling the setter again now that titleView exists applies the stored title and its
        // visibility; setMessage below does the same for the message.
        setTitle(title);

        messageView = new TextView(context);
        messageView.setPadding(0, dp(12), 0, 0);
        // The message sits in a ScrollView so that long text can scroll.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(messageView);
        root.addView(scroll);
        setMessage(message);

        if (items != null) {
            ListView list = new ListView(context);
            list.setAdapter(new ArrayAdapter<>(context, singleChoice
                    ? android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_1, items));
            if (singleChoice) {
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                list.setItemChecked(checkedItem, true);
            }
            // A click passes the row position as the "which" value.
            list.setOnItemClickListener((parent, view, position, id) -> {
                if (itemsListener != null) {
                    itemsListener.onClick(dialog, position);
                }
                if (!singleChoice) {
                    dialog.dismiss();
                }
            });
            root.addView(list);
        }

        // The panel is always added, even when empty, so setCustomView after installContent has a
        // parent to fill.
        customPanel = new LinearLayout(context);
        root.addView(customPanel);
        if (customView != null) {
            setCustomView(customView);
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Both buttons are always built; one with null text is hidden with GONE.
        Button negative = button(negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
        Button positive = button(positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
        buttons.addView(buttonsInverted ? positive : negative);
        buttons.addView(buttonsInverted ? negative : positive);
        root.addView(buttons);

        window.setContentView(root);
    }

    /**
     * The button reports its BUTTON_ constant as "which", then dismisses the dialog whether or not
     * a listener is set.
     */
    private Button button(CharSequence text, DialogInterface.OnClickListener listener, int which) {
        Button button = new Button(context);
        button.setText(text);
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(dialog, which);
            }
            dialog.dismiss();
        });
        return button;
    }

    /**
     * Converts dp to pixels with the display density, rounded; for example, 12dp at density 2.75
     * gives 33px.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** What a ThemedAlertDialog.Builder collects, applied to the dialog's controller by create(). */
    public static class AlertParams {

        public final Context context;

        public CharSequence title;

        public CharSequence message;

        public Drawable icon;

        public boolean cancelable = true;

        public DialogInterface.OnCancelListener onCancelListener;

        public DialogInterface.OnDismissListener onDismissListener;

        public DialogInterface.OnKeyListener onKeyListener;

        public CharSequence positiveButtonText;

        public DialogInterface.OnClickListener positiveButtonListener;

        public CharSequence negativeButtonText;

        public DialogInterface.OnClickListener negativeButtonListener;

        public boolean buttonsInverted;

        public View view;

        public int viewSpacingLeft;

        public boolean viewSpacingSpecified;

        public CharSequence[] items;

        public DialogInterface.OnClickListener itemsListener;

        public int checkedItem = -1;

        public boolean isSingleChoice;

        public AlertParams(Context context) {
            this.context = context;
        }

        /**
         * Sets the fields directly, bypassing the setters, so it must run before installContent
         * for the values to appear.
         */
        public void apply(OPAlertController controller) {
            controller.title = title;
            controller.message = message;
            controller.icon = icon;
            controller.customView = view;
            controller.items = items;
            controller.itemsListener = itemsListener;
            controller.checkedItem = checkedItem;
            controller.singleChoice = isSingleChoice;
            controller.buttonsInverted = buttonsInverted;
            controller.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonText, positiveButtonListener, null);
            controller.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonText, negativeButtonListener, null);
        }
    }
}
