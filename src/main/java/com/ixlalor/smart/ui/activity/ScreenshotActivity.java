/*
 * Shows the screenshots of a PhotoCard in a grid where the user picks images to clean. onCreate
 * binds the toolbar, creates a PhotoCleanPresenter2 for this view, wires the grid and clean
 * button, and finally resolves the card from the intent's serial number. The presenter drives the
 * screen back through setSelectAll, updateCleanButton and finishClean, and reads the card through
 * getCardData.
 */
package com.ixlalor.smart.ui.activity;

import app.smart.card.CardItem;
import app.smart.card.PhotoCard;
import app.clean.ui.adapter.ScreenshotGridAdapter;
import app.clean.contract.SummaryPresenter;
import app.clean.contract.SummaryView;
import app.clean.presenter.PhotoCleanPresenter.PhotoCleanPresenter2;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.view.SpringRelativeLayout;
import com.ixlalor.lib.widget.actionbar.Toolbar;
import com.ixlalor.lib.widget.button.OPButton;
import com.ixlalor.smart.service.CardManager;
import com.ixlalor.smart.ui.util.IntentSerialNumber;
import com.ixlalor.smart.ui.util.Preconditions;
import com.ixlalor.smart.widget.GridSpacingItemDecoration;

public class ScreenshotActivity extends BasePresenterActivity<SummaryPresenter> implements SummaryView {
    private RecyclerView recyclerView;
    private OPButton cleanButton;
    private MenuItem selectAllItem;
    private PhotoCard card;
    private GridSpacingItemDecoration spacingDecoration;
    private ScreenshotGridAdapter adapter;
    private SpringRelativeLayout springLayout;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar);

        android.app.ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupViews() {
        // The lambda reads presenter when the button is clicked, not when the listener is wired.
        cleanButton.setOnClickListener(v -> presenter.startClean());

        // Square decode size from one dimension: an icon size of 120 px gives Point(120, 120).
        int pixel = getResources().getDimensionPixelSize(R.dimen.image_icon_size);
        Point imageRequestSize = new Point(pixel, pixel);
        adapter = new ScreenshotGridAdapter(this, presenter, imageRequestSize);
        // Stable IDs let RecyclerView keep rows matched across the full refresh in finishClean.
        adapter.setHasStableIds(true);

        spacingDecoration = new GridSpacingItemDecoration(getResources()
                .getDimensionPixelOffset(R.dimen.oneplus_contorl_padding_space2),
                getResources().getDimensionPixelOffset(R.dimen.margin_top2));

        // The layout manager and the first decoration come from the adapter. The spacing
        // decoration is added after them.
        recyclerView.setLayoutManager(adapter.getLayoutManager());
        recyclerView.addItemDecoration(adapter.getItemDecoration());
        recyclerView.addItemDecoration(spacingDecoration);
        recyclerView.setAdapter(adapter);
        springLayout = findViewById(R.id.spring_layout);
        // The list is registered with the spring layout, whose edge effect then replaces the
        // RecyclerView's default one.
        springLayout.addSpringView(android.R.id.list);
        recyclerView.setEdgeEffectFactory(springLayout.createEdgeEffectFactory());
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_activity_screenshot);
        setupToolbar();
        // The new presenter is not kept here. The presenter field is assigned only through
        // setPresenter, and setupViews below needs it.
        new PhotoCleanPresenter2(this);
        recyclerView = findViewById(android.R.id.list);
        cleanButton = findViewById(R.id.clean);
        setupViews();

        // The card is resolved last, so getCardData returns null until onCreate ends. The serial
        // number must name a PhotoCard or the cast throws.
        int sn = IntentSerialNumber.getSerialNumber(getIntent());
        CardItem item = CardManager.getInstance().findCardById(sn);
        card = (PhotoCard) item;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_cleanable_card, menu);
        selectAllItem = menu.findItem(R.id.actionbar_selectall);
        // Select-all is requested each time the menu is built, after selectAllItem is bound so its
        // icon and title can follow.
        presenter.setSelectAll(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.actionbar_selectall:
                presenter.toggleSelectAll();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setPresenter(@NonNull SummaryPresenter presenter) {
        Preconditions.requireNonNull(presenter);
        this.presenter = presenter;
    }

    @Override
    public void setSelectAll(boolean selectAll) {
        // Only a true value changes the adapter mode; false leaves it as is. The menu item then
        // offers the opposite action, for example Unselect while everything is selected.
        if (selectAll) {
            adapter.setMode(1);
        }
        if (selectAllItem != null) {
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
        // A disabled button also puts the adapter back into mode 0. The label is rewritten with
        // the formatted size, even when the size is 0.
        if (!enabled) {
            adapter.setMode(0);
        }
        if (cleanButton != null) {
            cleanButton.setEnabled(enabled);
            cleanButton.setText(getResources().getString(
                    R.string.smart_clean_button_release, FileOperations.formatSize(getContext(), size)
            ));
        }
    }

    @Override
    public PhotoCard getCardData() {
        return card;
    }

    @Override
    public void finishClean() {
        // Only refreshes the grid. The adapter is null if setupViews has not run.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // A press first leaves the adapter's edit mode when exitEditMode reports that it did. Only
        // otherwise does the screen close.
        if (adapter.exitEditMode()) {
            return;
        }
        super.onBackPressed();
    }
}
