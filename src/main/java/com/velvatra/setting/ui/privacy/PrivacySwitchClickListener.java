/*
 * Routes a preference click to SettingPrivacyFragment.onAdSwitchPreferenceClick with the switch
 * preference given at construction, and returns that method's result as the handled flag.
 */
package com.velvatra.setting.ui.privacy;

import androidx.preference.Preference;

import com.coui.appcompat.preference.COUISwitchPreference;

import filemanager.card.AdApi;

public final class PrivacySwitchClickListener implements Preference.OnPreferenceClickListener {
   public final COUISwitchPreference switchPreference;

   /**
    * The AdApi argument is not stored; null goes in its place.
    */
   public PrivacySwitchClickListener(COUISwitchPreference switchPreference, AdApi captured) {
      this.switchPreference = switchPreference;
   }

   @Override
   public final boolean onPreferenceClick(Preference preference) {
      return SettingPrivacyFragment.onAdSwitchPreferenceClick(this.switchPreference, null, preference);
   }
}
