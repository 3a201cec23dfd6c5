/*
 * Sums free and total bytes across storage roots and shows them as a free-space number and unit, a
 * total-size label and a progress bar of used space, and opens the storage detail screen when the
 * status area is tapped. bindViews must run before refresh, updateVolumes or setupClickListeners,
 * because those write to or attach to the views it looks up. The sizes come from the root cache
 * for the external storage authority, or from a volume list the caller passes to updateVolumes.
 * The two running totals are shared by both paths and are redrawn by bindSizeView.
 */
package com.ixlalor.filemanager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlalor.filemanager.cache.RootCacheManager;
import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.model.OPRootInfo;
import com.ixlalor.filemanager.storagedetail.StorageDetailView;
import com.ixlalor.filemanager.storagedetail.StorageDetailActivity;
import com.ixlalor.filemanager.utils.MediaStorageUtil;
import com.ixlalor.lib.widget.OPProgressBar;

import java.util.ArrayList;
import java.util.List;
import com.ixlalor.filemanager.util.StorageUtil;

public final class StorageStatus implements StorageDetailView {
    private final Context mContext;

    private final Resources mResources;

    private TextView mAvailableSizeView;

    private TextView mAvailableUnitView;

    private TextView mTotalSizeView;

    private ViewGroup mStorageDetail;

    private OPProgressBar mStorageProgressBar;

    /**
     * Sum of totalBytes from the latest refresh or updateVolumes; it is reset to zero before each
     * sum, and mPreAvalableSize works the same way for availableBytes.
     */
    private long mPreTotalSize = 0;

    private long mPreAvalableSize = 0;

    public StorageStatus(Context context) {
        this.mContext = context;
        this.mResources = mContext.getResources();
    }

    @Override
    public void bindViews(View mView) {
        mAvailableSizeView = (TextView) mView.findViewById(R.id.phone_available_size);
        mAvailableUnitView = (TextView) mView.findViewById(R.id.phone_available_unit);
        mTotalSizeView = (TextView) mView.findViewById(R.id.phone_total_size);
        mStorageDetail = (ViewGroup) mView.findViewById(R.id.phone_storage_status);
        mStorageProgressBar = (OPProgressBar) mView.findViewById(R.id.phone_storage_progressbar);
    }

    @Override
    public void refresh() {
        // Only sums once the cache marks this authority LOADED; before that the views keep
        // whatever they last showed.
        if (RootCacheManager.getInstance().isLoadedByAuthority("com.android.externalstorage.documents")) {
            // The loop below adds onto these fields, so without the reset each refresh would count
            // the same roots again.
            mPreAvalableSize = 0;
            mPreTotalSize = 0;

            ArrayList<OPRootInfo> list = RootCacheManager.getInstance().getRootsByAuthority("com.android.externalstorage.documents");
            for (OPRootInfo rootInfo : list) {
                mPreAvalableSize += rootInfo.availableBytes;
                mPreTotalSize += rootInfo.totalBytes;
            }
            bindSizeView();
        }
    }

    private void bindSizeView() {
        mAvailableSizeView.setText(MediaStorageUtil.getOnlyFormatSize(mPreAvalableSize));
        mAvailableUnitView.setText(MediaStorageUtil.getOnlyFormatUnit(mContext, mPreAvalableSize));
        mTotalSizeView.setText(String.format(mResources.getString(R.string.total_size), StorageUtil.formatFileSize(mContext, mPreTotalSize)));
        // Percentage of free space, truncated by integer division: 30 GB free of 128 GB gives 3000
        // / 128 = 23, so the bar shows 77 used. Multiplying by 100 before dividing keeps small
        // fractions from becoming 0. With a total of 0 the division is skipped, per stays 0 and
        // the bar shows 100.
        int per = 0;
        if (mPreTotalSize != 0) {
            per = (int) (mPreAvalableSize * 100 / mPreTotalSize);
        }
        // The progress bar shows used space
        mStorageProgressBar.setProgress(100 - per);
    }

    @Override
    public void setupClickListeners() {
        mStorageDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, StorageDetailActivity.class);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Same sum as refresh, but for the volumes the caller supplies, with no check on load status;
     * without volumes it is refresh.
     */
    @Override
    public void updateVolumes(List<StorageVolume2> roots){
        // A null list falls back to the cache-based refresh, which may draw nothing if the
        // authority is not loaded yet.
        if (roots == null) {
            refresh();
            return;
        }
        mPreAvalableSize = 0;
        mPreTotalSize = 0;
        for (StorageVolume2 rootInfo : roots) {
            mPreAvalableSize += rootInfo.availableBytes;
            mPreTotalSize += rootInfo.totalBytes;
        }
        bindSizeView();
    }
}
