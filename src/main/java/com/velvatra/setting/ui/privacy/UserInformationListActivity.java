/*
 * Shows a scrollable text built from the raw HTML resource user_information_list. initViews sets
 * up the toolbar and focus, then calls loadContent. loadContent reads the resource line by line
 * through readContent, resolving @-style resource placeholders in each line, and parses the joined
 * text with Html.fromHtml. It restyles the links through makeLinksClickable and sets the result on
 * statementText with a slightly taller line height. The static Companion.start opens this screen
 * from another activity.
 */
package com.velvatra.setting.ui.privacy;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.core.widget.TextViewCompat;

import com.coui.appcompat.toolbar.COUIToolbar;
import com.velvatra.common.MyApplication;
import com.velvatra.common.base.BaseVMActivity;
import com.velvatra.common.utils.LogUtils;
import com.velvatra.common.utils.StatusBarUtils;
import com.velvatra.setting.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;

public final class UserInformationListActivity extends BaseVMActivity {

    public static final Companion Companion = new Companion();

    public static final float LINE_SPACING_MULTIPLIER = 1.04F;

    public static final String TAG = "UserInformationListActivity";
    public static final Pattern STRING_PATTERN = Pattern.compile("@.*_[\\d]{1,3}");
    public static final Pattern URL_PATTERN = Pattern.compile("@string/url_([\\w]*)_[\\d]{1,3}");

    public TextView statementText;

    @Override
    public void initViews() {
        statementText = findViewById(R.id.statement_text);
        COUIToolbar toolBar = findViewById(R.id.tool_bar);
        toolBar.setTitle("");
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Top padding equals the status bar height plus tab_searchview_margin_top, so the toolbar
        // content sits below the status bar.
        int top = StatusBarUtils.getStatusBarHeight()
                + MyApplication.getAppContext().getResources().getDimensionPixelOffset(R.dimen.tab_searchview_margin_top);
        toolBar.setPadding(0, top, 0, 0);

        NestedScrollView scrollView = findViewById(R.id.scroll_view);
        ViewCompat.setNestedScrollingEnabled(scrollView, true);
        // Made focusable and given focus so the statement text holds focus when the screen opens.
        if (statementText != null) {
            statementText.setFocusable(true);
        }
        if (statementText != null) {
            statementText.requestFocus();
        }
        loadContent();
    }

    public final SpannableStringBuilder makeLinksClickable(final Spanned spanned) {
        // Works on a copy of the parsed text; every URLSpan keeps its range and flags and gets a
        // ClickableSpan over the same range.
        final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(spanned);
        final URLSpan[] urlSpans =
                spannableStringBuilder.getSpans(0, spanned.length(), URLSpan.class);
        for (URLSpan span: urlSpans) {
            final int start = spannableStringBuilder.getSpanStart(span);
            final int end = spannableStringBuilder.getSpanEnd(span);
            final int flags = spannableStringBuilder.getSpanFlags(span);
            // The URLSpan is left in place and this span's onClick is empty; its updateDrawState
            // turns off underline and sets summary_color for the range.
            spannableStringBuilder.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint textPaint) {
                    super.updateDrawState(textPaint);
                    textPaint.setUnderlineText(false);
                    textPaint.setColor(getColor(R.color.summary_color));
                }
                @Override
                public void onClick(View view) {
                }
            }, start, end, flags);
        }
        return spannableStringBuilder;
    }

    public final String replaceStringPlaceholders(final String text) {
        try {
            final Resources res = getResources();
            final Matcher matcher = STRING_PATTERN.matcher(text);
            // Only the first match per line is resolved here; URL placeholders are then handled by
            // replaceUrlPlaceholders on the substituted text.
            if (matcher.find()) {
                final String strName = matcher.group();
                if (strName == null) {
                    return text;
                }
                // The matched text, @ included, is passed as the resource name; an id of 0 makes
                // res.getText throw, already in the log call, and the catch returns the line
                // unchanged.
                final int id = res.getIdentifier(strName, "", getPackageName());
                LogUtils.d(TAG,"strName:" + strName + ",id:" + id + ",res.getText(id)=" + res.getText(id));
                // Kotlin replace swaps every occurrence, case-sensitively. Because
                // replaceUrlPlaceholders runs inside this try, a failure there also returns the
                // original line and discards this substitution.
                return replaceUrlPlaceholders(StringsKt.replace(text, strName, res.getText(id).toString(), false), res);
            }
        } catch (Exception e) {
            LogUtils.d(TAG, "getTranslateLineText error occurred with : " + e.getMessage());
        }
        return text;
    }

    public final String replaceUrlPlaceholders(String text, final Resources res) {
        // The matcher scans the text as passed in while replacements go to a running copy, so
        // every occurrence of a name is replaced on its first match.
        final Matcher matcher = URL_PATTERN.matcher(text);
        if (matcher == null) {
            return text;
        }
        while (matcher.find()) {
            final String strName = matcher.group();
            if (strName == null) {
                continue;
            }
            // Unlike the single-match step, an unknown name here throws out of this method to the
            // caller's catch.
            final int id = res.getIdentifier(strName, "", getPackageName());
            LogUtils.d(TAG, "111strName:" + strName + ",id:" + id + ",res.getText(id)=" + res.getText(id));
            text = StringsKt.replace(text, strName, res.getText(id).toString(), false);
        }
        return text;
    }


    public final StringBuilder readContent() {
        final StringBuilder stringBuilder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getResources()
                        .openRawResource(R.raw.user_information_list), StandardCharsets.UTF_8));

            String line = null;
            // Lines are appended with no separator, so the resource's line breaks vanish and
            // layout comes only from its HTML markup; an error mid-read keeps the lines read so
            // far.
            while ((line = reader.readLine()) != null) {
                final String linText = replaceStringPlaceholders(line);
                if (linText != null) {
                    stringBuilder.append(linText);
                }
            }
        } catch (Exception e1) {
            LogUtils.d(TAG, "initText error occurred with : " + e1.getMessage());
        } finally {
            // Closing in finally releases the raw resource stream on success and on error alike.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                LogUtils.d(TAG, "initText close reader error occurred with : " + e.getMessage());
            }
        }
        return stringBuilder;
    }

    public final void loadContent() {
        // Html.fromHtml turns the markup into spans, including the URLSpans that
        // makeLinksClickable restyles.
        final Spanned spanned = Html.fromHtml(readContent().toString());
        final SpannableStringBuilder spanContent = makeLinksClickable(spanned);
        statementText.setText(spanContent);
        setLineSpacing(statementText, LINE_SPACING_MULTIPLIER);
    }

    public final void setLineSpacing(final TextView textView, final float multi) {
        if (textView != null) {
            // Example: a 50 px line becomes (int)(50 × 1.04) = 52 px, while 48 px gives 49.92,
            // truncated to 49.
            TextViewCompat.setLineHeight(textView, (int) (textView.getLineHeight() * multi));
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_user_information_list;
    }

    /**
     * Left empty, so refresh requests leave the text as it was loaded in initViews.
     */
    @Override
    public void refreshCurrentPage(String action, String data) {
        return;
    }

    @Override
    protected void initViewModel() {
        return;
    }

    @Override
    public void initData() {
        return;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in initViews, closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static final class Companion {

        public Companion() {
        }

        public final String getTag() {
            return TAG;
        }

        public final void start(Activity activity) {
            // A null activity is ignored and a failed startActivity is only logged, so callers
            // never get an exception from here.
            if (activity == null) {
                return;
            }
            try {
                activity.startActivity(new Intent(activity, UserInformationListActivity.class));
            } catch (Exception e) {
                LogUtils.d(getTag(), "start: " + e.getMessage());
            }
        }
    }
}
