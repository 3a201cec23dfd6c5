/*
 * Builds a plain layout of a header and a numeric password field, and collects two PIN entries.
 * The first 6-digit entry is held in firstPin. A matching second entry is saved through
 * SharePreferenceUtil and the screen finishes with RESULT_OK. A different second entry drops the
 * first and the prompt starts over.
 */
package com.ixlalor.filemanager.safebox;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.base.BaseActivity;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;

/**
 * Sets the safe box password: a 6-digit PIN typed twice. When both match it is saved and the
 * screen ends with RESULT_OK; a mismatch asks again from the first entry.
 */
public class SetPasswordActivity extends BaseActivity {

    private static final int PIN_LENGTH = 6;

    private TextView header;

    private EditText pinView;

    /**
     * Null while the first entry is still awaited; it holds the first PIN until the second entry
     * is checked.
     */
    private String firstPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        header = new TextView(this);
        header.setText(R.string.set_password_one);
        pinView = new EditText(this);
        pinView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Any editor action submits the field, not only the done key, and the action is reported
        // as handled.
        pinView.setOnEditorActionListener((v, actionId, event) -> {
            onPinEntered(pinView.getText().toString());
            return true;
        });
        root.addView(header);
        root.addView(pinView);
        setContentView(root);
    }

    void onPinEntered(String pin) {
        // The field is emptied before the length check, so an entry of the wrong length disappears
        // without a message and the step stays the same.
        pinView.setText("");
        if (pin.length() != PIN_LENGTH) {
            return;
        }
        if (firstPin == null) {
            firstPin = pin;
            header.setText(R.string.modify_password_four);
        } else if (firstPin.equals(pin)) {
            // The password is saved only after two identical entries.
            SharePreferenceUtil.setSafeBoxPassword(this, pin);
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            firstPin = null;
            header.setText(R.string.set_password_one);
        }
    }
}
