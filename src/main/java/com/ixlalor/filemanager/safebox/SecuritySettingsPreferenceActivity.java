/*
 * Shows the safe-box security settings. One preference opens SetPasswordActivity to change the
 * PIN, and a switch flips the stored show-hidden-finger setting in SharePreferenceUtil. The switch
 * is disabled, with a different summary, when no fingerprint is enrolled. Leaving by back sets
 * RESULT_OK, while any other stop sets result 105 and finishes, so the caller can tell the two
 * exits apart.
 */
package com.ixlalor.filemanager.safebox;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.MenuItem;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.base.BasePreferenceActivity;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import com.ixlalor.lib.widget.preference.OPPreference;
import com.ixlalor.lib.widget.preference.OPSwitchPreference;

public class SecuritySettingsPreferenceActivity extends BasePreferenceActivity {
    private boolean backPressed = false;
    private OPSwitchPreference fingerprintPref;
    private OPPreference modifyPinPref;

    private void initActionBar() {
        if (getActionBar() != null) {
            getActionBar().setDisplayOptions(4 | 8);
        }
    }

    private void initPreferences() {
        addPreferencesFromResource(R.xml.safe_box_security_preferences);
        this.modifyPinPref = (OPPreference) findPreference((CharSequence) "pref_safe_box_modify_PIN");
        this.fingerprintPref = (OPSwitchPreference) findPreference((CharSequence) "pref_show_hidden_finger");
        // The switch state is read from the stored setting here and again in onResume, so a change
        // made elsewhere shows when the screen returns.
        this.fingerprintPref.setChecked(SharePreferenceUtil.isShowHiddenFinger(this));
        FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
        boolean hasFingerprint = fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
        this.fingerprintPref.setSummary(hasFingerprint ? R.string.show_hidden_finger_summary : R.string.show_hidden_finger_off_summary);
        this.fingerprintPref.setEnabled(hasFingerprint);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == this.modifyPinPref) {
            Intent intent = new Intent(this, SetPasswordActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (preference == this.fingerprintPref) {
            // The stored value is flipped from its own stored state, not copied from the switch.
            // onResume brings the switch back in line with it.
            SharePreferenceUtil.setShowHiddenFinger(this, !SharePreferenceUtil.isShowHiddenFinger(this));
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    public void onBackPressed() {
        // Tells onStop that this exit came from back, so the RESULT_OK set here is not replaced
        // with 105.
        this.backPressed = true;
        setResult(RESULT_OK);
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPreferences();
        initActionBar();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != 16908332) {
            return false;
        }
        onBackPressed();
        return true;
    }

    protected void onResume() {
        super.onResume();
        // Reset on every resume, so only a back press during the current visible period counts.
        this.backPressed = false;
        this.fingerprintPref.setChecked(SharePreferenceUtil.isShowHiddenFinger(this));
    }

    protected void onStop() {
        super.onStop();
        // Any stop not caused by back sets 105 and finishes, for example pressing home or opening
        // SetPasswordActivity from the PIN preference.
        if (!this.backPressed) {
            setResult(105);
            finish();
        }
    }
}
