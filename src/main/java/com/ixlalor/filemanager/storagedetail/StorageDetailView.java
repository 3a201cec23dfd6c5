package com.ixlalor.filemanager.storagedetail;

import android.view.View;

import com.ixlalor.filemanager.item.StorageVolume2;

import java.util.List;

/**
 * The storage summary on the home screen: bound to its views once, refreshed, and given the
 * storage volumes when they are loaded.
 */
public interface StorageDetailView {

    void bindViews(View view);

    void setupClickListeners();

    void refresh();

    void updateVolumes(List<StorageVolume2> volumes);
}
