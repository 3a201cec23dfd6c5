/*
 * Hosts the file manager settings screen, where each click in onPreferenceTreeClick flips a stored
 * flag, tells other components about it and then passes the click to the superclass. Display
 * switches write through SharePreferenceUtil, and smart-service switches write through
 * SmartPreferences and push the new state to CallTMSUtils. Turning a network permission off first
 * goes through a confirmation dialog, and its callback does the writing. Most branches end with a
 * package-scoped refresh broadcast, and permission changes also trigger a card rescan. onCreate
 * must bind the preference fields before it syncs their checked state.
 */
package com.ixlalor.filemanager.setting;

import app.event.Marker;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.base.BasePreferenceActivity;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import com.ixlalor.lib.widget.preference.OPPreference;
import com.ixlalor.lib.widget.preference.OPSwitchPreference;
import com.ixlalor.smart.service.CardMaker;
import com.ixlalor.smart.ui.util.CallTMSUtils;
import com.ixlalor.smart.ui.util.PermissionDialogs;
import com.ixlalor.smart.ui.util.SmartPreferences;

import org.greenrobot.eventbus.EventBus;

public class FilemanagerPreferenceActivity extends BasePreferenceActivity {
    private OPSwitchPreference filterSmallPhotosPref;
    private OPSwitchPreference showHiddenFilesPref;

    private OPSwitchPreference smartAccessNetworkAndPackageListPref;
    private OPSwitchPreference smartAccessNetworkPref;
    private OPSwitchPreference smartGetPhoneInfoPref;
    private OPPreference openPrivacyStatementPref;
    private OPPreference aboutUsPref;

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == showHiddenFilesPref) {
            // The new value is the negation of the stored flag, not of the switch's checked state.
            SharePreferenceUtil.setShowHiddenFiles(
                    this,
                    !SharePreferenceUtil.isShowHiddenFiles(this));

            sendRefreshBroadcast();

        } else if (preference == filterSmallPhotosPref) {
            SharePreferenceUtil.setFilterSmallPhoto(
                    this,
                    !SharePreferenceUtil.isFilterSmallPhoto(this));

            sendRefreshBroadcast();

        } else if (preference == smartAccessNetworkAndPackageListPref) {
            // allow is true unless both flags are already on. For example, network on and app list
            // off gives !(true && false) = true, so one click turns both on. Only when both are on
            // does a click lead to revoking.
            boolean allow = !(SmartPreferences.isPermissionAllowed(this, "allow_access_network") &&
                    SmartPreferences.isPermissionAllowed(this, "allow_get_app_list"));

            if(allow) {
                SmartPreferences.setFlag(this, "allow_access_network", allow);
                SmartPreferences.setFlag(this, "allow_get_app_list", allow);
                CallTMSUtils.setAutoConnectionSwitch(SmartPreferences.isPermissionAllowed(this, "allow_access_network"));
                refreshSmartCard();
            } else {
                // Keep the switch on until the user confirms revoking the permission
                smartAccessNetworkAndPackageListPref.setChecked(true);
                final FilemanagerPreferenceActivity activity = this;

                // The callback clears both flags and unchecks the switch only when the user
                // confirms; on a false result nothing is written and the switch stays on.
                PermissionDialogs.PermissionCallback callback = new PermissionDialogs.PermissionCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            SmartPreferences.setFlag(activity, "allow_access_network", false);
                            SmartPreferences.setFlag(activity, "allow_get_app_list", false);
                            CallTMSUtils.setAutoConnectionSwitch(SmartPreferences.isPermissionAllowed(activity, "allow_access_network"));
                            smartAccessNetworkAndPackageListPref.setChecked(false);
                            refreshSmartCard();
                        }
                    }
                };

                PermissionDialogs.showRefuseDialog(this, callback);
            }

            // Runs right after the click, before any refuse dialog has been answered, so receivers
            // see the flags as they stand at that moment.
            sendRefreshBroadcast();

        }else if(preference == smartAccessNetworkPref) {
            // Same flow as the combined switch, but for the network flag alone.
            boolean allow = !SmartPreferences.isPermissionAllowed(this, "allow_access_network");

            if(allow) {
                SmartPreferences.setFlag(this, "allow_access_network", allow);
                CallTMSUtils.setAutoConnectionSwitch(SmartPreferences.isPermissionAllowed(this, "allow_access_network"));
                refreshSmartCard();
            } else {
                // Keep the switch on until the user confirms revoking the permission
                smartAccessNetworkPref.setChecked(true);
                final FilemanagerPreferenceActivity activity = this;

                PermissionDialogs.PermissionCallback callback = new PermissionDialogs.PermissionCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            SmartPreferences.setFlag(activity, "allow_access_network", false);
                            CallTMSUtils.setAutoConnectionSwitch(SmartPreferences.isPermissionAllowed(activity, "allow_access_network"));
                            smartAccessNetworkPref.setChecked(false);
                            refreshSmartCard();
                        }
                    }
                };

                PermissionDialogs.showRefuseDialog(this, callback);
            }

            sendRefreshBroadcast();

        }else if(preference == smartGetPhoneInfoPref){
            // Unlike the network switches, turning this off needs no confirmation, and the new
            // value goes straight to the user data report setting.
            boolean allow = !SmartPreferences.isPermissionAllowed(this, "allow_phone_info_permission");

            SmartPreferences.setFlag(this, "allow_phone_info_permission", allow);

            CallTMSUtils.setUserDataReport(allow);

            sendRefreshBroadcast();

        } else if(preference == openPrivacyStatementPref) {
            PermissionDialogs.openPrivacyStatement(this);
        } else if(preference == aboutUsPref) {
            startActivity(new Intent(this, OPAboutActivity.class));
        } else {
            // Any other preference still triggers a refresh broadcast.
            sendRefreshBroadcast();
        }

        // Every branch falls through to here, so the superclass default handling still runs.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Finishes directly instead of going through the superclass back handling.
     */
    public void onBackPressed() {
        this.finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPreferences();
        // Must follow initPreferences, which fills the fields read here.
        syncPreferenceStates();
        setupActionBar();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the home item is handled; any other item returns false without reaching the
        // superclass.
        if (menuItem.getItemId() != android.R.id.home) {
            return false;
        } else {
            onBackPressed();
            return true;
        }
    }

    private void initPreferences() {
        this.addPreferencesFromResource(R.xml.xm_filemanager_preferences);
        this.showHiddenFilesPref = (OPSwitchPreference)this.findPreference("pref_show_hidden_files");
        this.filterSmallPhotosPref = (OPSwitchPreference)this.findPreference("pref_filter_small_photos");
        this.smartAccessNetworkPref = (OPSwitchPreference)this.findPreference("pref_smart_access_network");
        this.smartAccessNetworkAndPackageListPref = (OPSwitchPreference)this.findPreference("pref_smart_access_network_and_package_list");
        this.smartGetPhoneInfoPref = (OPSwitchPreference) this.findPreference("pref_smart_get_phone_info");
        this.openPrivacyStatementPref = (OPPreference) this.findPreference("pref_smart_open_privacy_statement");
        this.aboutUsPref = (OPPreference)this.findPreference("pref_about_us");

    }

    /**
     * Starts a card scan and posts a Marker on the default EventBus so its subscribers are
     * notified.
     */
    private void refreshSmartCard() {
        CardMaker.sendScan(this);
        EventBus.getDefault().post(new Marker());
    }

    private void sendRefreshBroadcast() {
        Intent intent = new Intent();
        intent.setAction("filemanager.refreshaction.broadcast");
        // Setting the package limits delivery to receivers in that package.
        intent.setPackage("com.ixlalor.filemanager");
        sendBroadcast(intent);
    }

    private void setupActionBar() {
        if(this.getActionBar() != null) {
            this.getActionBar().setDisplayOptions(12);
        }
    }

    private void syncPreferenceStates() {
        // Only the two display switches are synced from storage here; the smart switches are not
        // set in this method.
        this.showHiddenFilesPref.setChecked(SharePreferenceUtil.isShowHiddenFiles(this));
        this.filterSmallPhotosPref.setChecked(SharePreferenceUtil.isFilterSmallPhoto(this));
        PreferenceScreen screen = (PreferenceScreen) this.findPreference("pref_key_content");
        // Removes the permission category from the content screen after the display states are
        // synced.
        screen.removePreference(this.findPreference("pref_permission_category"));
    }

}
