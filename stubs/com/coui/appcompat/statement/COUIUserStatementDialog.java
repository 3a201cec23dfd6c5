package com.coui.appcompat.statement;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.coui.appcompat.panel.COUIBottomSheetDialog;

/**
 * Stand-in for the com.coui widget kit's COUIUserStatementDialog: a bottom sheet with a statement text, an agree button and an exit button.
 */
public class COUIUserStatementDialog extends COUIBottomSheetDialog {
    public interface OnButtonClickListener {
        void onBottomButtonClick();

        void onExitButtonClick();
    }

    private final TextView statementView;
    private final Button bottomButton;
    private final Button exitButton;
    private OnButtonClickListener listener;

    public COUIUserStatementDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        statementView = new TextView(context);
        bottomButton = new Button(context);
        exitButton = new Button(context);
        root.addView(statementView);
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

    public void setStatement(CharSequence text) {
        statementView.setText(text);
    }

    public void setBottomButtonText(CharSequence text) {
        bottomButton.setText(text);
    }

    public void setExitButtonText(CharSequence text) {
        exitButton.setText(text);
    }
}
