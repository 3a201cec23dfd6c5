package com.ixlalor.filemanager.storagedetail;

import android.os.Bundle;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.base.BaseFragmentActivity;

/**
 * Opened from the storage summary: free and total space and the space each file category takes,
 * shown and kept fresh by the StorageDetailPresenter.
 */
public class StorageDetailActivity extends BaseFragmentActivity {

    private final StorageDetailPresenter mPresenter = new StorageDetailPresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.la_storage_detail);
        mPresenter.init(this, findViewById(android.R.id.content));
    }

    @Override
    protected void onDestroy() {
        mPresenter.onDestroy();
        super.onDestroy();
    }
}
