/*
 * Builds the whole sheet in the constructor as one vertical column in a fixed order. Logo, app
 * name, title and protocol rows start hidden, and each of their setters shows its row for non-null
 * text and hides it for null. Neither button dismisses the sheet: a click only goes to the
 * listener and does nothing while none is set.
 */
package com.coui.appcompat.statement;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.coui.appcompat.panel.COUIBottomSheetDialog;

/**
 * Stand-in for the com.coui widget kit's COUIUserStatementDialog: a bottom sheet with a drag bar,
 * a logo, the app name, a title, a statement text, a protocol (links) text, an agree button and an
 * exit button.
 */
public class COUIUserStatementDialog extends COUIBottomSheetDialog {
    public interface OnButtonClickListener {
        void onBottomButtonClick();

        void onExitButtonClick();
    }

    private final View dragView;
    private final ImageView logoView;
    private final TextView appNameView;
    private final TextView titleView;
    private final TextView statementView;
    private final TextView protocolView;
    private final Button bottomButton;
    private final Button exitButton;
    private OnButtonClickListener listener;
    private boolean showInMaxHeight;

    public COUIUserStatementDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        dragView = new View(context);
        int barHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                context.getResources().getDisplayMetrics());
        root.addView(dragView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight));
        logoView = new ImageView(context);
        logoView.setVisibility(View.GONE);
        appNameView = new TextView(context);
        appNameView.setVisibility(View.GONE);
        titleView = new TextView(context);
        titleView.setVisibility(View.GONE);
        statementView = new TextView(context);
        statementView.setMovementMethod(LinkMovementMethod.getInstance());
        protocolView = new TextView(context);
        protocolView.setMovementMethod(LinkMovementMethod.getInstance());
        protocolView.setVisibility(View.GONE);
        bottomButton = new Button(context);
        exitButton = new Button(context);
        root.addView(logoView);
        root.addView(appNameView);
        root.addView(titleView);
        root.addView(statementView);
        root.addView(protocolView);
        root.addView(bottomButton);
        root.addView(exitButton);
        bottomButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBottomButtonClick();
            }
        });
        exitButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onExitButtonClick();
            }
        });
        setContentView(root);
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    public OnButtonClickListener getOnButtonClickListener() {
        return listener;
    }

    public void setStatement(CharSequence text) {
        statementView.setText(text);
    }

    public void setProtocolText(CharSequence text) {
        protocolView.setText(text);
        protocolView.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    public void setTitleText(CharSequence text) {
        titleView.setText(text);
        titleView.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    public void setTitleText(int resId) {
        setTitleText(getContext().getText(resId));
    }

    public void setAppName(CharSequence name) {
        appNameView.setText(name);
        appNameView.setVisibility(name == null ? View.GONE : View.VISIBLE);
    }

    public void setLogoDrawable(Drawable drawable) {
        logoView.setImageDrawable(drawable);
        logoView.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
    }

    public void setBottomButtonText(CharSequence text) {
        bottomButton.setText(text);
    }

    public void setExitButtonText(CharSequence text) {
        exitButton.setText(text);
    }

    /** Hides the drag bar at the top of the sheet. */
    public void hideDragView() {
        dragView.setVisibility(View.INVISIBLE);
    }

    /** With true the sheet takes the whole window height, otherwise only what its content needs. */
    public void setIsShowInMaxHeight(boolean showInMaxHeight) {
        this.showInMaxHeight = showInMaxHeight;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        // The flag is read only here, so setting it while the sheet is already showing takes
        // effect only at the next start.
        if (window != null && showInMaxHeight) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }
}
