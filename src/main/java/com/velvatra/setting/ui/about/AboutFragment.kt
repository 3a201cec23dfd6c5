/*
 * Shows the about settings screen as a preference list built from an XML resource, with the
 * fragment's own app bar removed so the hosting activity's toolbar is used instead. onCreateView
 * inflates the base layout, strips the app bar, adds the preferences, then wires the open-source
 * entry to launch its activity.
 */
package com.velvatra.setting.ui.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.coui.appcompat.preference.COUIJumpPreference
import com.coui.appcompat.preference.COUIPreferenceWithAppbarFragment
import com.velvatra.common.ViewIdResIds
import com.velvatra.setting.ui.opensourcelicense.OpenSourceActivity
import setting.R

/**
 * @Description 关于
 */
class AboutFragment : COUIPreferenceWithAppbarFragment() {
    companion object

    private fun getLayoutRes(): Int {
        return R.xml.setting_about
    }

    override fun getTitle(): String {
        activity?.let {
            return it.title.toString()
        }
        return ""
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        (view as ViewGroup).removeView(view.findViewById(ViewIdResIds.appbar_layout))
        // Preferences must be added before initViews, because findPreference returns null for a
        // key not yet in the hierarchy, and the click listener would then be silently skipped.
        addPreferencesFromResource(getLayoutRes())
        initViews()
        return view
    }

    private fun initViews() {
        setupOpenSourcePreference()
    }

    fun setupOpenSourcePreference() {
        findPreference<COUIJumpPreference>("setting_pref_open_source")?.let { preference ->
            preference.setOnPreferenceClickListener { _ ->
                OpenSourceActivity.start(activity)
                true
            }
        }
    }

}
