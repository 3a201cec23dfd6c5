package mainhelper

import androidx.fragment.app.Fragment
import com.oplus.filemanager.main.ui.category.MainCategoryFragment
import com.oplus.filemanager.main.utils.CategoryFragmentFactory
import com.oplus.filemanager.parentchild.ui.MainCompainFragment
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import main.R

/** The main page pieces of the parent/child combination: its first page and its main category page. */
object MainFragmentHelper {
    fun createMainFragment(): Fragment = CategoryFragmentFactory.createCategoryFragment()

    /** Shows a new main category page alone in the detail pane. */
    fun showMainCategoryFragment(fragment: MainCompainFragment) {
        val main = MainCategoryFragment()
        fragment.childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container_view_detail, main, fragment.getFragmentTagForType(2051))
            .commitAllowingStateLoss()
        fragment.setSecondFragment(main)
    }

    /** A fold change tells the pages whether the screen is folded now. */
    fun onFoldConfigChanged(fragment: MainCompainFragment, categoryType: Int) {
        fragment.updateFragmentsState(UIConfigMonitor.getInstance().isFolded())
    }
}
