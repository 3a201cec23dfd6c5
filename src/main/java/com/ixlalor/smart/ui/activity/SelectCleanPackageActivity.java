/*
 * Lists RubbishItem entries from an AppDataCleanPresenter for the user to select and clean.
 * onCreate creates the presenter, lays out and wires the views, then calls refresh. The presenter
 * answers through setItems, showMessage, setSelectAll, updateCleanButton and setCleanEnabled. Row
 * taps flip one item's selection and ask the presenter to recompute the overall state. The current
 * language is saved with the instance state, and a different language on restore closes the
 * screen.
 */
package com.ixlalor.smart.ui.activity;

import app.clean.model.RubbishItem;
import app.clean.ui.adapter.SmartCleanListAdapter;
import app.clean.contract.SelectablePresenter;
import app.clean.contract.SelectableView;
import app.clean.presenter.AppDataCleanPresenter;

import android.app.ActionBar;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.view.SpringListView;
import com.ixlalor.filemanager.view.SpringRelativeLayout;
import com.ixlalor.lib.widget.actionbar.Toolbar;
import com.ixlalor.lib.widget.button.OPButton;
import com.ixlalor.smart.ui.util.ViewHelper;

import java.util.List;
import java.util.Locale;

public class SelectCleanPackageActivity extends BasePresenterActivity<SelectablePresenter> implements SelectableView {

    private SpringListView listView;
    private SmartCleanListAdapter adapter;
    private OPButton cleanButton;
    private MenuItem selectAllItem;

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void setPresenter(@NonNull SelectablePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setupViews, which hands the presenter to the adapter and to the click
        // listeners.
        setPresenter(new AppDataCleanPresenter(this));
        setContentView(R.layout.smart_activity_select_package);
        setupViews();
        presenter.refresh();
    }


    @Override
    public void showMessage(String message) {
        // The message is written into the root view by ViewHelper.
        ViewHelper.setDescriptionText(message, findViewById(R.id.root_view));
    }

    @Override
    public void setItems(List<RubbishItem> items) {
        // Items pushed before setupViews creates the adapter are dropped.
        if (adapter != null) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setSelectAll(boolean selectAll) {
        // selectAllItem is null until the menu is built. setupMenu then reads isAllSelected, so a
        // state set earlier is still shown.
        if (null != selectAllItem) {
            if (selectAll) {
                selectAllItem.setIcon(R.drawable.dr_menu_select_on);
                selectAllItem.setTitle(R.string.actions_unselect_text);
            } else {
                selectAllItem.setIcon(R.drawable.dr_menu_select_off);
                selectAllItem.setTitle(R.string.actions_select_text);
            }
        }
    }

    @Override
    public void updateCleanButton(boolean enabled, long size) {
        if (null != cleanButton) {
            cleanButton.setEnabled(enabled);
            cleanButton.setText(getResources().getString(
                    R.string.smart_clean_button_release, FileOperations.formatSize(getContext(), size)
            ));
        }
    }

    @Override
    public void setCleanEnabled(boolean enabled) {
        if (cleanButton != null) {
            if (enabled) {
                cleanButton.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so the button also gives up its space in the layout.
                cleanButton.setVisibility(View.GONE);
            }
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar);
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupMenu(Menu menu) {
        selectAllItem = menu.findItem(R.id.actionbar_selectall);
        setSelectAll(presenter.isAllSelected());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.me_clean_activity, menu);
        // Runs after inflation so the select-all item exists when findItem looks it up.
        setupMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes the screen directly instead of going through onBackPressed.
                finish();
                return true;
            case R.id.actionbar_selectall:
                presenter.selectAll();
                // break, not return: for select-all, the result of super is what gets returned.
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupViews() {
        setupToolbar();
        cleanButton = findViewById(R.id.clean);
        listView = findViewById(android.R.id.list);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Reads the row's current state and writes its inverse, then lets the presenter
            // recompute the overall state.
            presenter.setItemSelected(position, !presenter.isItemSelected(position));
            presenter.updateSelectionState();
        });
        adapter = new SmartCleanListAdapter(this, presenter);
        listView.setAdapter(adapter);
        // The button starts disabled and labelled with a size of 0 until the presenter updates it.
        cleanButton.setEnabled(false);
        cleanButton.setOnClickListener(view -> presenter.startClean());
        updateCleanButton(false, 0);
        SpringRelativeLayout springLayout = findViewById(R.id.spring_directory_layout);
        springLayout.addSpringView(android.R.id.list);
        listView.setEdgeEffectFactory(springLayout.createEdgeEffectFactory());
        listView.setOverScrollNested(true);
        // setEdgeEffectColor exists only from API 29 (Q), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            listView.setEdgeEffectColor(0xFFFFFF);
        }
    }

    private String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    private static final String KEY_LAST_LANGUAGE = "last_language";

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // An empty default means no language was saved, and the check is skipped. Saved "en"
        // against a current "fr" finishes the screen.
        String lastLanguage = savedInstanceState.getString(KEY_LAST_LANGUAGE, "");
        Logger.logInfo("SelectCleanPackageActivity->onRestoreInstanceState get lastLanguage=" + lastLanguage);
        if (!TextUtils.isEmpty(lastLanguage)) {
            String currentLanguage = getLanguage();
            if (!TextUtils.isEmpty(currentLanguage) && !lastLanguage.equals(currentLanguage)) {
                Logger.logInfo("SelectCleanPackageActivity->CurrentLanguage is not the same as lastLanguage, finish activity");
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String currentLanguage = getLanguage();
        // Saved on every instance-state save so onRestoreInstanceState has a value to compare.
        outState.putString(KEY_LAST_LANGUAGE, currentLanguage);
        Logger.logInfo("SelectCleanPackageActivity->onSaveInstanceState save lastLanguage=" + currentLanguage);
    }
}
