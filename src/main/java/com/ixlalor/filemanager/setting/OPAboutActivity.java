/*
 * Shows an about screen with the app version, a user agreement button that opens legal notices
 * through an intent, and colors picked for the current theme. onCreate binds the views, fills in a
 * shortened version name, wires the button and then applies the theme colors. The colors must come
 * last because they use the views found earlier.
 */
package com.ixlalor.filemanager.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.base.BaseActivity;
import com.ixlalor.filemanager.theme.ThemeManager;
import com.ixlalor.lib.widget.actionbar.Toolbar;
import com.ixlalor.lib.widget.button.OPButton;
import ui.util.AppVersionUtils;

public class OPAboutActivity extends BaseActivity {
    OPButton userAgreementButton;
    TextView versionTextView;

    /**
     * Opens the legal notices screen through an implicit action, with extras that give the notices
     * type and mark the caller as settings.
     */
    private void openLegalNotices() {
        Intent intent = new Intent("android.oem.intent.action.OP_LEGAL");
        intent.putExtra("op_legal_notices_type", 3);
        intent.putExtra("key_from_settings", true);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.op_about_activity_layout);
        setActionBar((Toolbar) findViewById(R.id.toolbar));
        this.userAgreementButton = (OPButton) findViewById(R.id.user_agreement_tv);
        this.versionTextView = (TextView) findViewById(R.id.app_version);
        if (getActionBar() != null) {
            getActionBar().setTitle(getString(R.string.op_abount));
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        String versionName = AppVersionUtils.getAppVersion(this);
        // A null or empty version leaves the text view as the layout set it.
        if (!TextUtils.isEmpty(versionName)) {
            // Show only the first three version components
            String[] sp = versionName.split("\\.");
            String newVersionName = versionName;
            if (sp.length >= 3) {
                newVersionName = sp[0].concat(".").concat(sp[1]).concat(".").concat(sp[2]);
            }
            this.versionTextView.setText(newVersionName);
        }
        this.userAgreementButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                OPAboutActivity.this.openLegalNotices();
            }
        });
        applyThemeColors();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // On a match the activity goes back, and the item is still passed to the superclass
        // afterwards.
        if (menuItem.getItemId() == 16908332) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void applyThemeColors() {
        int labelColor;
        int secondaryColor;

        View mainLayout = findViewById(R.id.framelayout);
        TextView fileManagerLabelView = (TextView) findViewById(R.id.app_name);
        TextView copyrightYearView = (TextView) findViewById(R.id.bottom_year_tv);

        TextView secondaryTextView;

        if (ThemeManager.isBlackTheme()) {
            mainLayout.setBackgroundColor(getColor(R.color.oneplus_contorl_bg_color_dark));
            // labelColor holds a color resource id, which is resolved with getColor only when it
            // is applied to the button.
            labelColor = R.color.oneplus_contorl_text_color_primary_dark;
            fileManagerLabelView.setTextColor(getColor(R.color.oneplus_contorl_text_color_primary_dark));
            secondaryTextView = this.versionTextView;
            secondaryColor = R.color.oneplus_contorl_text_color_secondary_dark;
        } else {
            mainLayout.setBackgroundColor(getColor(R.color.oneplus_contorl_bg_color_light));
            labelColor = R.color.oneplus_contorl_text_color_primary_light;
            fileManagerLabelView.setTextColor(getColor(R.color.oneplus_contorl_text_color_primary_light));
            secondaryTextView = this.versionTextView;
            secondaryColor = R.color.oneplus_contorl_text_color_secondary_light;

        }

        secondaryTextView.setTextColor(getColor(secondaryColor));
        copyrightYearView.setTextColor(getColor(secondaryColor));
        userAgreementButton.setTextColor(getColor(labelColor));

    }
}
