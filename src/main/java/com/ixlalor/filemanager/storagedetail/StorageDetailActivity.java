package com.ixlalor.filemanager.storagedetail;

import android.os.Bundle;

import com.ixlalor.filemanager.base.BaseFragmentActivity;

/**
 * Opened from the storage summary: the storage space screen on its own.
 */
public class StorageDetailActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new StorageDetailFragment())
                    .commit();
        }
    }
}
