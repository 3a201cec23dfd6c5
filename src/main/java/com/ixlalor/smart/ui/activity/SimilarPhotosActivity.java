/*
 * Shows photos of a PhotoCard in a grid with a select-all checkbox and a clean button. onCreate
 * creates a PhotoCleanPresenter3 for this view, wires the views, asks the presenter to select
 * everything, and then resolves the card from the intent's serial number. The presenter updates
 * the screen through setSelectAll, updateCleanButton and finishClean, and reads the card through
 * getCardData.
 */
package com.ixlalor.smart.ui.activity;

import app.smart.card.CardItem;
import app.smart.card.PhotoCard;
import app.clean.ui.adapter.SimilarPhotoAdapter;
import app.clean.contract.GroupCleanPresenter;
import app.clean.contract.GroupCleanView;
import app.clean.presenter.PhotoCleanPresenter3;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.AnalyticsTracker;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.view.SpringRelativeLayout;
import com.ixlalor.lib.widget.actionbar.Toolbar;
import com.ixlalor.lib.widget.button.OPButton;
import com.ixlalor.lib.widget.button.OPCheckBox;
import com.ixlalor.smart.service.CardManager;
import com.ixlalor.smart.ui.util.IntentSerialNumber;
import com.ixlalor.smart.ui.util.Preconditions;
import com.ixlalor.smart.widget.GridSpacingItemDecoration;

public class SimilarPhotosActivity extends BasePresenterActivity<GroupCleanPresenter> implements GroupCleanView {
    private OPCheckBox selectAllCheckBox;
    private RecyclerView recyclerView;
    private OPButton cleanButton;
    private PhotoCard card;
    private GridSpacingItemDecoration spacingDecoration;
    private SimilarPhotoAdapter adapter;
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
        cleanButton.setOnClickListener(v -> presenter.startClean());
        selectAllCheckBox.setOnClickListener(view -> {
            // A click has already flipped the box, so isChecked gives the new state. Only a switch
            // to checked is reported to AnalyticsTracker before the presenter toggles.
            if (selectAllCheckBox.isChecked()){
                AnalyticsTracker.reportSimilarAutoSaveClick();
            }
            presenter.toggleSelectAll();
        });
        int pixel = getResources().getDimensionPixelSize(R.dimen.image_icon_size);
        Point imageRequestSize = new Point(pixel, pixel);
        // Square decode size from one dimension: for example, 120 px gives Point(120, 120).
        adapter = new SimilarPhotoAdapter(this, presenter, imageRequestSize);
        adapter.setHasStableIds(true);

        spacingDecoration = new GridSpacingItemDecoration(getResources()
                .getDimensionPixelOffset(R.dimen.oneplus_contorl_padding_space2),
                getResources().getDimensionPixelOffset(R.dimen.margin_top2));

        recyclerView.setLayoutManager(adapter.getLayoutManager());
        recyclerView.addItemDecoration(adapter.getItemDecoration());
        recyclerView.addItemDecoration(spacingDecoration);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_activity_similar_photos);
        setupToolbar();
        // Not kept here. presenter is filled only through setPresenter, and setupViews needs it.
        new PhotoCleanPresenter3(this);
        selectAllCheckBox = findViewById(R.id.checkBox);
        recyclerView = findViewById(android.R.id.list);
        cleanButton = findViewById(R.id.clean);
        setupViews();
        // Runs before the card lookup below, so getCardData still returns null during this call.
        presenter.setSelectAll(true);

        int sn = IntentSerialNumber.getSerialNumber(getIntent());
        CardItem item = CardManager.getInstance().findCardById(sn);
        // The serial number must name a PhotoCard or the cast throws. A failed lookup leaves card
        // null.
        card = (PhotoCard) item;

        springLayout = findViewById(R.id.spring_layout);
        springLayout.addSpringView(android.R.id.list);
        // The edge effect comes from the spring layout once the list is registered with it.
        recyclerView.setEdgeEffectFactory(springLayout.createEdgeEffectFactory());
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

    @Override
    public void setPresenter(@NonNull GroupCleanPresenter presenter) {
        Preconditions.requireNonNull(presenter);
        this.presenter = presenter;
    }

    @Override
    public void updateCleanButton(boolean enabled, long size) {
        if (!enabled) {
            // Disabling the button also returns the adapter to mode 0. The label shows the
            // formatted size, even when the size is 0.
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
    public void setSelectAll(boolean selectAll) {
        // Only true changes the adapter mode. setChecked does not fire the checkbox's click
        // listener, so this does not loop back into toggleSelectAll.
        if (selectAll) {
            adapter.setMode(1);
        }
        if (selectAllCheckBox != null) {
            selectAllCheckBox.setChecked(selectAll);
        }

    }

    @Override
    public void finishClean() {
        // Only a full grid refresh. Nothing is done before setupViews creates the adapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the adapter's edit mode when exitEditMode reports that it did. Only
        // otherwise does the screen close.
        if (adapter.exitEditMode()) {
            return;
        }
        super.onBackPressed();
    }
}
