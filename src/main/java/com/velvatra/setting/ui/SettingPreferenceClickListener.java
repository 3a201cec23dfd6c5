/*
 * Forwards a preference click to SettingFragment.onFeedbackPreferenceClick for the held fragment
 * and returns its result.
 */
package com.velvatra.setting.ui;

import androidx.preference.Preference;

import feedback.FeedbackApi;

public final class SettingPreferenceClickListener implements Preference.OnPreferenceClickListener {
   public final SettingFragment fragment;

   /**
    * The FeedbackApi argument is not kept; the click passes null in its place.
    */
   public SettingPreferenceClickListener(SettingFragment fragment, FeedbackApi captured) {
      this.fragment = fragment;
   }

   @Override
   public final boolean onPreferenceClick(Preference preference) {
      return SettingFragment.onFeedbackPreferenceClick(this.fragment, null, preference);
   }
}
