/*
 * Remembers the sort mode and order last read from SortPrefs for one category, and reports whether
 * they have changed since. A caller can use that to decide whether to animate the list. It also
 * installs one shared ScaleFadeItemAnimator on a RecyclerView. Building the animator saves its
 * durations into fields, which updateItemAnimator uses to restore the durations after scan mode 1
 * has set them to zero on the same instance.
 */
package app.helper

import android.view.animation.PathInterpolator
import androidx.recyclerview.widget.RecyclerView
import app.sidenav.animation.ScaleFadeItemAnimator
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.LogUtils
import sort.SortPrefs

/**
 * 排序动画管理工具类
 *
 * 职责：
 * 1. 管理排序状态（sortType, isDescending）
 * 2. 检测排序状态变化
 * 3. 控制刷新动画的创建和配置
 *
 */
class SortAnimationHelper(
    /**
     * 分类类型标识
     */
    private val categoryType: String
) {

    companion object {
        private const val TAG = "SortAnimationHelper"
    }

    /**
     * 当前排序类型
     */
    private var sortType: Int = 0

    /**
     * 当前是否降序
     */
    private var isDescending: Boolean = true

    /**
     * 排序变化时的动画
     */
    private val animator: ScaleFadeItemAnimator by lazy {
        creatAnimator()
    }

    /**
     * 新增动画时长
     */
    private var addDuration: Long = 0L

    /**
     * 变化动画时长
     */
    private var changeDuration: Long = 0L

    /**
     * 移除动画时长
     */
    private var removeDuration: Long = 0L

    /**
     * 移动动画时长
     */
    private var moveDuration: Long = 0L

    /**
     * Reading prefs at construction means the first hasSortChanged compares against the values as
     * of creation.
     */
    init {
        // 初始化刷新状态
        refreshSortState()
    }

    /**
     * 刷新排序状态
     */
    fun refreshSortState() {
        sortType = SortPrefs.getRecordSortMode(
            MyApplication.appContext,
            categoryType
        )
        isDescending = SortPrefs.isOrderEnabled(
            categoryType
        )
        LogUtils.debugWithTag(TAG, "init categoryType=$categoryType sortType=$sortType isDesc=$isDescending")
    }

    /**
     * 检查排序状态是否变化
     * @return true 表示排序已变化，需要使用动画
     */
    fun hasSortChanged(): Boolean {
        // Example: stored sortType 2 descending, prefs now 2 ascending. The order differs, so the
        // state is updated and true returned; an immediate second call returns false.
        val preSortType = sortType
        val preIsDesc = isDescending
        val nowSortType = SortPrefs.getRecordSortMode(
            MyApplication.appContext,
            categoryType
        )
        val nowIsDesc = SortPrefs.isOrderEnabled(
            categoryType
        )
        LogUtils.debugWithTag(TAG, "preSortType=$preSortType preIsDesc=$preIsDesc nowSortType=$nowSortType nowIsDesc=$nowIsDesc")

        if (preIsDesc != nowIsDesc || preSortType != nowSortType) {
            // 排序已变化，更新状态
            sortType = nowSortType
            isDescending = nowIsDesc
            return true
        }
        return false
    }


    /**
     * 更新RecyclerView的item动画及其时长
     */
    fun updateItemAnimator(recyclerView: RecyclerView?,scanMode: Int) {
        LogUtils.debugWithTag(TAG, "scanMode=$scanMode")
        // Resyncs the stored state, so a later hasSortChanged reports no change for the prefs as
        // they are now.
        refreshSortState()

        // First access here runs creatAnimator, which fills the duration fields read in the else
        // branch below.
        recyclerView?.itemAnimator = animator
        // Mode 1 zeroes all four durations on the shared animator. Any other mode restores the
        // values saved at creation.
        if (scanMode == 1) {
            recyclerView?.itemAnimator?.apply {
                this.addDuration = 0
                this.moveDuration = 0
                this.changeDuration = 0
                this.removeDuration = 0
            }
        } else {
            recyclerView?.itemAnimator?.apply {
                this.addDuration = this@SortAnimationHelper.addDuration
                this.changeDuration = this@SortAnimationHelper.changeDuration
                this.removeDuration = this@SortAnimationHelper.removeDuration
                this.moveDuration = this@SortAnimationHelper.moveDuration
            }
        }
    }

    /** The item animator used for sort changes (built on first use). */
    fun getItemAnimator(): ScaleFadeItemAnimator = animator

    /**
     * 创建自定义动画
     */
    private fun creatAnimator(): ScaleFadeItemAnimator {
        val scaleFadeItemAnimator = ScaleFadeItemAnimator()
        scaleFadeItemAnimator.setTypedInterpolator(
            PathInterpolator(0.31f, 0.0f, 0.11f, 1.0f),
            3
        )
        //取消间隔动画
        scaleFadeItemAnimator.disableChangeDelay()
        scaleFadeItemAnimator.disableMoveDelay()
        // Change runs 500 ms, remove and move 167 ms, and add keeps the animator's own default.
        scaleFadeItemAnimator.changeDuration = 500L
        scaleFadeItemAnimator.removeDuration = 167L
        scaleFadeItemAnimator.moveDuration = 167L
        // These saved copies are what updateItemAnimator restores after mode 1 has zeroed the live
        // values.
        addDuration = scaleFadeItemAnimator.addDuration
        changeDuration = scaleFadeItemAnimator.changeDuration
        removeDuration = scaleFadeItemAnimator.removeDuration
        moveDuration = scaleFadeItemAnimator.moveDuration
        return scaleFadeItemAnimator
    }

}
