/*
 * Shows the detail page for one personal-information category, picked by the "pref" argument, as a
 * list of preferences filled from a PrivacyIntroduction and from PrivacyInfoViewModel. onAttach
 * resolves the key, the introduction, the time-filter labels and the view model. onCreateView
 * builds the preferences, fills their first texts and starts observing. onViewCreated then loads
 * records for filter 0, and each pick in the time-filter popup reloads with the picked index, so
 * the count and text summaries are rewritten whenever the view model posts.
 */
package app.privacy.collect

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import app.privacy.introduction.PrivacyIntroduction
import app.privacy.introduction.PrivacyIntroductionFactory
import app.privacy.introduction.PrivacyTextFormatter
import app.setting.api.R
import com.coui.appcompat.poplist.COUIPopupListWindow
import com.coui.appcompat.poplist.PopupListItem
import com.coui.appcompat.preference.COUIPreference
import com.coui.appcompat.preference.COUIPreferenceCategory
import com.coui.appcompat.preference.COUIPreferenceWithAppbarFragment
import com.coui.appcompat.preference.COUISpannablePreference
import com.velvatra.common.DrawableResIds
import com.velvatra.common.utils.FileManagerLog

class PersonalInfoDetailFragment : COUIPreferenceWithAppbarFragment() {
    private var viewModel: PrivacyInfoViewModel? = null
    private var timeFilterCategory: COUIPreferenceCategory? = null
    private var collectConditionPref: COUIPreference? = null
    private var infoContentPref: COUISpannablePreference? = null
    private var timeFilterPopup: COUIPopupListWindow? = null
    /**
     * Index of the checked time-filter option; it starts at 0 to match the first load in
     * onViewCreated and marks the checked item each time the popup is rebuilt.
     */
    private var selectedIndex = 0
    private lateinit var introduction: PrivacyIntroduction
    /**
     * Empty when the "pref" argument is absent; the same key goes to the formatter and to every
     * record load.
     */
    private var prefKey: String = ""
    private var timeFilterOptions: Array<String> = emptyArray()

    companion object {}

    override fun getTitle(): String {
        return activity?.title?.toString() ?: ""
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        prefKey = arguments?.getString("pref","") ?: ""
        // Must be set here, before onCreateView, because the bind methods read this lateinit
        // field.
        introduction = PrivacyIntroductionFactory.create(prefKey)
        timeFilterOptions = context.resources.getStringArray(com.velvatra.common.ArrayRes.collect_info_time_filter)
        FileManagerLog.debugWithTag("PersonalInfoDetailFragment", "attach $prefKey")
        viewModel = ViewModelProvider(this)[PrivacyInfoViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: ViewGroup = (super.onCreateView(inflater, container, savedInstanceState) as ViewGroup)
        //移除appBar
        view.removeView(view.findViewById(R.id.appbar_layout))
        // The preferences must exist before initPreferences looks them up by key, and before the
        // observers write into them.
        addPreferencesFromResource(getLayoutId())
        initPreferences()
        startObserve()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loads the first option, the same one selectedIndex marks as checked.
        loadDataByFilter(0)
    }

    private fun getLayoutId(): Int {
        return R.xml.oplus_doc_personal_info_detail
    }

    private fun initPreferences() {
        bindTimeFilter()
        bindUsePurpose()
        bindUseScene()
        bindCollectCondition()
        bindInfoContent()
    }

    private fun startObserve() {
        // Without an activity no observer is registered, so later loads never reach the summaries.
        val activity = activity ?: return

        viewModel?.countData?.observe(viewLifecycleOwner) { count ->
            collectConditionPref?.apply {
                // Replaces the summary first set from introduction.count() with the count loaded
                // for the current filter.
                summary = PrivacyTextFormatter.format(activity, prefKey, count)
            }
        }

        viewModel?.textData?.observe(viewLifecycleOwner) { text ->
            infoContentPref?.apply {
                // Only posted for text categories, so other categories keep the text from
                // bindInfoContent.
                summary = text
            }
        }
    }

    fun bindCollectCondition() {
        val activity = activity ?: return
        collectConditionPref = findPreference("personal_detail_pref_collect_condition")
        val count = introduction.count()
        collectConditionPref?.apply {
            summary = PrivacyTextFormatter.format(activity, prefKey, count)
        }
    }

    fun bindInfoContent() {
        val activity = activity ?: return
        infoContentPref = findPreference("personal_detail_pref_info_content")
        val text = introduction.infoContent(activity, null)
        infoContentPref?.summary = text
    }

    fun bindTimeFilter() {
        timeFilterCategory = findPreference("personal_detail_pref_time_filter")
        timeFilterCategory?.setOnCompositionClickListener {
            FileManagerLog.debugWithTag("PersonalInfoDetailFragment", "click time filter")
            showTimeFilterPopup(it)
        }
    }

    fun bindUsePurpose() {
        findPreference<COUIPreference>("personal_detail_pref_use_purpose")?.title = introduction.usePurpose()
    }

    fun bindUseScene() {
        findPreference<COUIPreference>("personal_detail_pref_use_scene")?.title = introduction.useScene()
    }

    fun loadDataByFilter(filter: Int) {
        // Accepted filters are 0 through 3; for example 4 or -1 is logged and nothing loads, so
        // the previous summaries stay.
        if (filter < 0 || filter > 3) {
            FileManagerLog.errorWithTag("PersonalInfoDetailFragment", "loadData filter:$filter out range!!!")
            return
        }
        viewModel?.loadCollectRecords(prefKey, filter)
    }

    fun showTimeFilterPopup(categoryView: View?) {
        FileManagerLog.debugWithTag("PersonalInfoDetailFragment", "showTimeFilterPopupWindow selectIndex:$selectedIndex")
        val arrow = categoryView?.findViewById<ImageView>(com.oplus.filemanager.widget.R.id.icon_in_composition)
        val label = categoryView?.findViewById<View>(com.oplus.filemanager.widget.R.id.text_in_composition)
        val activity = activity ?: return
        // The popup and its listeners are made once and reused; later calls only rebuild the
        // items.
        if (null == timeFilterPopup) {
            val menuPopup = COUIPopupListWindow(activity)
            menuPopup.setDismissTouchOutside(true)
            menuPopup.setUseBackgroundBlur(true)
            menuPopup.setOnItemClickListener { _, _, which, _ ->
                menuPopup.dismiss()
                // which indexes the item list built from timeFilterOptions, so it is also a valid
                // index into that array.
                selectedIndex = which
                timeFilterCategory?.setCompositionText(timeFilterOptions[which])
                loadDataByFilter(which)
            }
            menuPopup.setOnDismissListener {
                arrow?.setImageResource(DrawableResIds.arrow_down)
            }
            timeFilterPopup = menuPopup
        }
        val items = ArrayList<PopupListItem>()
        val itemBuilder = PopupListItem.Builder()
        for (i in timeFilterOptions.indices) {
            // One builder makes every item, so reset clears it between them.
            itemBuilder.reset().setTitle(timeFilterOptions[i]).setChecked(selectedIndex == i)
            items.add(itemBuilder.build())
        }
        timeFilterPopup?.apply {
            // Dismissing first stops a second click from showing over an open popup; the arrow
            // turns up here and the dismiss listener turns it back down.
            dismiss()
            setItemList(items)
            arrow?.setImageResource(DrawableResIds.arrow_up)
            show(label)
        }
    }
}
