package com.ixlalor.filemanager.safebox;

import android.os.Bundle;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.base.BasePreferenceActivity;

/**
 * The system's "manage space" screen of the app: cleaning the cache or the safe box, each behind
 * its own confirmation (CleanCacheDialogPreference, CleanSafeboxDialogPreference).
 */
public class ManageSpaceActivity extends BasePreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.manage_space_preferences);
    }
}
