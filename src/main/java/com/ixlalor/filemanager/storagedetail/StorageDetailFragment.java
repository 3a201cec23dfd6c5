package com.ixlalor.filemanager.storagedetail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.StorageStatus;
import com.ixlalor.filemanager.selection.LoadStateCache;

/**
 * The storage space tab: free and total space of the storage volumes, with the used-space bar.
 */
public class StorageDetailFragment extends Fragment {

    private StorageStatus storageStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.la_storage_status, container, false);
        storageStatus = new StorageStatus(getActivity());
        storageStatus.bindViews(view);
        storageStatus.setupClickListeners();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showVolumes();
    }

    /** The tab is added hidden when the home page starts, before the volumes are loaded: they are shown when it is. */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            showVolumes();
        }
    }

    private void showVolumes() {
        storageStatus.updateVolumes(LoadStateCache.getInstance().getList("com.android.externalstorage.documents"));
    }
}
