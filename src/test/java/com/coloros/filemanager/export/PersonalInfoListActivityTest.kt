package com.coloros.filemanager.export

import android.app.Application
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import com.oplus.filemanager.R
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PersonalInfoListActivityTest {
    /**
     * The action the privacy settings send opens this page, which lists every section of the
     * collected personal information under its title.
     */
    @Test
    fun personalInformationActionOpensTheList() {
        val app = RuntimeEnvironment.getApplication()
        MyApplication.init(app, null)
        val intent = Intent("oplus.filemanager.action.personal.user.information")
            .setPackage(app.packageName)
            .putExtra("pageType", 1)
        val resolved = app.packageManager.resolveActivity(intent, 0)
        assertEquals(PersonalInfoListActivity::class.java.name, resolved!!.activityInfo.name)

        val controller = Robolectric.buildActivity(PersonalInfoListActivity::class.java, intent)
        // The app theme's toolbar colours come from androidx.core colour-state lists that read
        // android:lStar, which this build's API 29 resources lack; the AppCompat theme has none.
        controller.get().setTheme(R.style.AppNoTitleTheme)
        val activity = controller.setup().get()
        val container = activity.requireViewById<ViewGroup>(IdRes.container)
        val texts = (0 until container.childCount).mapNotNull { (container.getChildAt(it) as? TextView)?.text?.toString() }
        val all = texts.joinToString("\n")
        for (id in listOf(
            StringRes.collect_personal_infomation_title_1,
            StringRes.collect_personal_infomation_title_3_content,
            StringRes.collect_personal_infomation_title_6_content_2
        )) {
            assertTrue(all.contains(activity.getString(id)))
        }
        assertTrue(all.indexOf(activity.getString(StringRes.collect_personal_infomation_title_1)) <
            all.indexOf(activity.getString(StringRes.collect_personal_infomation_title_6)))
    }
}
