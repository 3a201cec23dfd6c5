/*
 * Shows a static privacy statement under a toolbar with an up arrow. Two text views get styled
 * text: text3 gets a bold lead-in, and in text6 the second string is tappable and opens as a URI
 * through an ACTION_VIEW intent.
 */
package com.ixlalor.smart.ui.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.base.BaseActivity;
import com.ixlalor.lib.widget.actionbar.Toolbar;

public class PrivacyStatementActivity extends BaseActivity {

    /**
     * The bold span covers [0, span1.length()), so for a span1 of "Note: " only those six
     * characters are bold and span2 stays plain.
     */
    private SpannableString boldSpan(String span1, String span2) {
        SpannableString spannableString = new SpannableString(span1 + span2);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, span1.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    private void setupActionBar() {
        if (getActionBar() != null) {
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }
    }

    /**
     * Only span2 is clickable, from span1.length() to the end. The same span2 text is parsed as
     * the URI, so the visible link text must be the address itself.
     */
    private SpannableString linkSpan(String span1, String span2) {
        SpannableString spannableString = new SpannableString(span1 + span2);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setData(Uri.parse(span2));
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);

            }
        }, span1.length(), span1.length() + span2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    private void setupText() {
        TextView text3 = findViewById(R.id.text3);
        text3.setText(boldSpan(getString(R.string.privacy_statement_text3_bold),
                getString(R.string.privacy_statement_text3_normal)));

        TextView text6 = findViewById(R.id.text6);
        text6.setText(linkSpan(getString(R.string.privacy_statement_text6_1),
                getString(R.string.privacy_statement_text6_2)));
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        text6.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.la_smart_privacy_statement_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar);
        setupActionBar();
        setupText();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        // Items other than home are reported as unhandled directly, without calling super.
        return false;
    }
}
