/*
 * Hosts the detail fragment of one card. start lets the binder supply an item, puts that item's
 * serial number into the intent and launches this screen. onCreate reads the number back, asks
 * CardManager for the card and shows the fragment the card provides. The current language is saved
 * with the instance state and compared on restore, and a changed language closes the screen.
 */
package com.ixlalor.smart.ui.activity;

import app.smart.card.CardItem;
import app.smart.card.SmartCard;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MenuItem;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.base.BaseFragmentActivity;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.lib.widget.actionbar.Toolbar;
import com.ixlalor.smart.service.CardManager;
import com.ixlalor.smart.ui.util.IntentSerialNumber;
import com.ixlalor.smart.widget.ItemBinder;

import java.util.Locale;

public class CardDetailActivity extends BaseFragmentActivity {

    /**
     * Only a SmartCard yields a fragment. Any other item, or null from a failed lookup, gives
     * null, and the content area then stays empty.
     */
    private static Fragment toFragment(CardItem item) {
        if (item instanceof SmartCard) {
            SmartCard card = (SmartCard) item;
            return card.getDetailFragment();
        }
        return null;
    }

    public static void start(Context context, ItemBinder binder, SmartCard card) {
        // The intent is built inside the callback, so nothing launches unless the binder invokes
        // it, and the serial number comes from the item the binder passes.
        binder.bindItem(card, item -> {
            Intent intent = new Intent(context, CardDetailActivity.class);
            IntentSerialNumber.setSerialNumber(intent, item);
            context.startActivity(intent);
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void showFragment() {
        int sn = IntentSerialNumber.getSerialNumber(getIntent());
        CardItem item = CardManager.getInstance().findCardById(sn);
        Fragment fragment = toFragment(item);
        if (fragment != null) {
            // replace rather than add, so a fragment already in R.id.content is swapped out
            // instead of having a second one stacked over it.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_activity_card_detail);
        setupToolbar();
        showFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String getLanguage(){
        return Locale.getDefault().getLanguage();
    }

    private static final String KEY_LAST_LANGUAGE = "last_language";
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The empty default means no language was saved, which skips the check. For example, saved
        // "en" with current "de" finishes the screen, while saved "en" with current "en" keeps it.
        String lastLanguage = savedInstanceState.getString(KEY_LAST_LANGUAGE, "");
        Logger.logInfo("CardDetailActivity->onRestoreInstanceState get lastLanguage=" + lastLanguage);
        if (!TextUtils.isEmpty(lastLanguage)) {
            String currentLanguage = getLanguage();
            if (!TextUtils.isEmpty(currentLanguage) && !lastLanguage.equals(currentLanguage)) {
                Logger.logInfo("CardDetailActivity->CurrentLanguage is not the same as lastLanguage, finish activity");
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String currentLanguage = getLanguage();
        // Written on every save so the restore side has a value to compare.
        outState.putString(KEY_LAST_LANGUAGE, currentLanguage);
        Logger.logInfo("CardDetailActivity->onSaveInstanceState save lastLanguage=" + currentLanguage);
    }
}
