package com.ixlalor.filemanager.safebox;

import android.os.Bundle;

import com.ixlalor.filemanager.base.BaseActivity;

/**
 * The system's "manage space" screen of the app: the safe box settings, where the cache and the
 * safe box can be cleaned, behind the safe box password.
 */
public class ManageSpaceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new android.content.Intent(this, SafePasswordActivity.class).putExtra("type_clean", true));
        finish();
    }
}
