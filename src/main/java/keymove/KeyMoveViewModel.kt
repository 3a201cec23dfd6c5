package keymove

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import app.filelist.BaseViewModel
import app.filelist.ContentLoader
import app.keymove.KeyMoveLoader
import app.keymove.model.FileItemInfo
import app.keymove.model.ItemChild
import app.keymove.model.ListPrimary
import app.keymove.model.ListSecond
import com.oplus.filemanager.keymove.ui.AKeyToMoveActivity
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.controller.LoaderCallbacks
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.controller.LoadingController

/**
 * The choice page's groups: photos (in four age buckets), videos, audio, documents and installers
 * under the internal storage root, each with its check state. The list ends with an untitled
 * group, which the move leaves out.
 */
class KeyMoveViewModel : BaseViewModel() {
    companion object {
        private const val LOADER_ID = 1
        private const val LOADING_DONE = 1
    }

    /** [items] holds each group's children, index for index with [groups]. */
    data class KeyMoveUiState(val groups: List<ListPrimary>, val items: List<ArrayList<FileItemInfo>>)

    val uiState = MutableLiveData<KeyMoveUiState>()
    val loadingState = MutableLiveData<Int>()

    /** A load runs when asked to reload or when nothing was loaded yet; it clears the checks. */
    fun loadData(controller: LoaderController, reload: Boolean) {
        if (!reload && uiState.value != null) {
            return
        }
        loadingState.value = LoadingController.STATUS_CODE_SHOW_START
        controller.initLoader(LOADER_ID, object : LoaderCallbacks {
            override fun onCreateLoader(): ContentLoader = KeyMoveLoader(MyApplication.context)

            override fun onLoadComplete(result: Any?) {
                (result as? KeyMoveLoader.KeyMoveLoadResult)?.let { post(buildGroups(it)) }
                loadingState.value = LOADING_DONE
            }
        })
    }

    private fun buildGroups(result: KeyMoveLoader.KeyMoveLoadResult): List<ListPrimary> {
        val context = MyApplication.context
        val bucketTitles = intArrayOf(
            R.string.key_move_within_one_month, R.string.key_move_within_three_months,
            R.string.key_move_within_half_year, R.string.key_move_earlier
        )
        val buckets = ArrayList<FileItemInfo>()
        bucketTitles.forEachIndexed { index, title ->
            buckets.add(ListSecond(context.getString(title), result.mAlbums[index] ?: ArrayList()))
        }
        fun group(title: Int, children: ArrayList<ItemChild>) =
            ListPrimary(context.getString(title), ArrayList<FileItemInfo>(children))
        return listOf(
            ListPrimary(context.getString(StringRes.string_photos), buckets),
            group(StringRes.string_videos, result.mVideos),
            group(StringRes.string_audio, result.mMusics),
            group(StringRes.string_documents, result.mDocuments),
            group(StringRes.string_apk, result.mApplications),
            ListPrimary("", ArrayList())
        )
    }

    private fun post(groups: List<ListPrimary>) {
        uiState.value = KeyMoveUiState(groups, groups.map { it.mChild })
    }

    private fun groups(): List<ListPrimary> = uiState.value?.groups ?: emptyList()

    /** Bytes of the checked files of every group. */
    fun getSelectedSize(): Long = groups().sumOf { it.getTimestamp() }

    /** A fully checked group is cleared; any other is checked whole. */
    fun onGroupCheck(groupPosition: Int) {
        val group = groups().getOrNull(groupPosition) ?: return
        group.selectAll(if (group.getCount() == 2) 0 else 2)
        post(groups())
    }

    fun onChildCheck(groupPosition: Int, childPosition: Int) {
        val group = groups().getOrNull(groupPosition) ?: return
        val child = group.mChild.getOrNull(childPosition) ?: return
        child.selectAll(if (child.getCount() == 2) 0 else 2)
        group.refreshStats()
        post(groups())
    }

    /** A photo bucket opens in the gallery, where single photos are checked. */
    fun onChildClick(activity: Activity?, groupPosition: Int, childPosition: Int) {
        val child = groups().getOrNull(groupPosition)?.mChild?.getOrNull(childPosition)
        if (child is ListSecond) {
            (activity as? AKeyToMoveActivity)?.showGalleryFragment(child)
        }
    }

    /** Takes back a bucket the gallery changed: it replaces the bucket of the same title. */
    fun applyList(listSecond: ListSecond) {
        for (group in groups()) {
            val index = group.mChild.indexOfFirst { it is ListSecond && it.mTitle == listSecond.mTitle }
            if (index >= 0) {
                group.mChild[index] = listSecond
                group.refreshStats()
            }
        }
        post(groups())
    }
}
