/*
 * Shows the privacy policy layout under a toolbar that serves as the action bar, and goes back
 * when the action bar item with the handled id is tapped.
 */
package com.ixlalor.filemanager.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.base.BaseActivity;
import com.ixlalor.lib.widget.actionbar.Toolbar;

public class PrivacyPolicyActivity extends BaseActivity {
    private void setupActionBar() {
        if(this.getActionBar() != null) {
            this.getActionBar().setDisplayOptions(12);
        }

    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.la_policy_activity);
        this.setActionBar((Toolbar)this.findViewById(R.id.toolbar));
        this.setupActionBar();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Any other item returns false without reaching the superclass, so it is left unhandled
        // here.
        if(menuItem.getItemId() != 16908332) {
            return false;
        } else {
            this.onBackPressed();
            return true;
        }
    }
}
