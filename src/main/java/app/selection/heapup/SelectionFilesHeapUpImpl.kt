/*
 * Drives the selection heap-up. Scan statistics fill the count and summary text, and each
 * selection change becomes a set of thumbnail targets whose loaded images are stacked in the
 * heap-up view. bind must run first, because every view update needs the container it stores.
 * release clears the container, removes both observers and frees all targets. HeapUpTargetPool
 * reuses one target per file path and keeps selected files' targets active. Deselected targets go
 * to an idle deque that is trimmed on the main dispatcher.
 */
package app.selection.heapup

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.preview.core.PreviewLoadingScheduler
import com.oplus.filemanager.preview.selection.loader.BaseThumbnailTarget
import com.oplus.filemanager.preview.selection.loader.HeapUpImageLoader
import app.filelist.FileItem2
import app.selection.model.SourceFile
import app.selection.model.StatData
import app.selection.stat.SelectionStatFormatter
import app.thumbnail2.fileCacheKey
import previewdata.ThumbnailData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque

class SelectionFilesHeapUpImpl(
    private val fragment: Fragment,
    private val selectionViewModel: SelectionHeapUpViewModel
) : SelectionHeapUp {

    /**
     * Set by bind and cleared by release; view updates do nothing while it is null.
     */
    private var container: SelectionHeapUpContainer? = null

    private val heapUpLoader = HeapUpTargetPool(fragment.requireContext())
    private val textFormatter = SelectionStatFormatter(fragment.requireContext())

    /**
     * Held as fields so release removes the same observer instances that bind registered.
     */
    private val itemsObserver = Observer<StatData?> { updateInfoText(it) }
    private val heapUpObserver = Observer<List<SourceFile>> { onSelectionItemsUpdate(it) }

    override fun playAnimation(onEnd: () -> Unit) {
        container?.heapUpView?.playAnimation(onEnd)
    }

    override fun bind(container: SelectionHeapUpContainer) {
        this.container = container
        selectionViewModel.observeScanResult(fragment.viewLifecycleOwner, itemsObserver)
        selectionViewModel.observeSelection(fragment.viewLifecycleOwner, heapUpObserver)
    }

    private fun onSelectionItemsUpdate(items: List<SourceFile>) {
        FileManagerLog.debugWithTag(
            "SelectionFilesHeapUpImpl",
            "onSelectionItemsUpdate: items=${items.map { it.name }}"
        )
        heapUpLoader.onSelectionChanged(items)
    }

    private fun updateInfoText(statData: StatData?) {
        // Null stats or an unbound container leave the text unchanged.
        if (statData == null) return
        val container = container ?: return
        container.countView.text = textFormatter.formatTotalCount(statData)
        container.statInfoView.text = textFormatter.formatSummary(statData)
    }

    override fun release() {
        container = null
        selectionViewModel.removeScanResultObserver(itemsObserver)
        selectionViewModel.removeSelectionObserver(heapUpObserver)
        heapUpLoader.clearTargets()
    }

    /**
     * targetsByPath decides reuse and holds every live target. activeTargets maps the current
     * selection to its targets. idleTargets holds deselected ones, most recently deselected at the
     * head, until trimmed.
     */
    private inner class HeapUpTargetPool(
        context: Context
    ) : PreviewLoadingScheduler() {

        override val schedulerName = TAG

        private val imageLoader = HeapUpImageLoader(context)
        private val targetsByPath = ConcurrentHashMap<String, BaseThumbnailTarget<*>>()
        private val activeTargets = ConcurrentHashMap<SourceFile, BaseThumbnailTarget<*>>()
        private val idleTargets = ConcurrentLinkedDeque<BaseThumbnailTarget<*>>()

        private val mainScope: CoroutineScope by lazy {
            CoroutineScope(Dispatchers.Main)
        }

        /**
         * Example: going from {A,B} to {B,C} moves A's target to the idle head and keeps B's. C's
         * target is fetched from the path cache or newly loaded, and is taken out of idleTargets
         * if it was idle. Old observers are dropped first so deselected targets cannot trigger
         * refreshes.
         */
        fun onSelectionChanged(selectionItems: List<SourceFile>) {
            // 1、移除已选中文件 ImageTarget 上关联的 Observer
            activeTargets.values.forEach { it.clearObservers() }

            // 2、如果选择内容为空，则清空 heap up
            if (selectionItems.isEmpty()) {
                activeTargets.values.forEach(idleTargets::addFirst)
                activeTargets.clear()
                updateHeapUpViewAndTrim()
                return
            }

            // 3、如果 activeTargets 中有不再选中的文件，将其转移到 idleTargets 中
            activeTargets.forEach { (key, value) ->
                if (!selectionItems.contains(key)) {
                    idleTargets.addFirst(value)
                    // Removing during this iteration is allowed by ConcurrentHashMap's weakly
                    // consistent iterator.
                    activeTargets.remove(key)
                }
            }

            // 4、获得所有选中的 ImageTarget
            selectionItems.forEach { item ->
                val target = obtainImageTarget(item) ?: return@forEach
                idleTargets.remove(target)
                activeTargets.remove(item)
                activeTargets[item] = target
            }

            // True means the heap-up was shown with no placeholder, so no update observers are
            // attached.
            if (updateHeapUpViewAndTrim()) return

            // 5、仍有图片在加载中，为选中的 ImageTarget 关联 Observer，加载更新后刷新 heap up
            activeTargets.forEach { (item, target) ->
                target.observe(fragment.viewLifecycleOwner, Observer { info ->
                    onImageUpdated(target, item, info)
                })
            }
        }

        /**
         * Ignores updates from targets no longer active, such as one deselected while loading;
         * otherwise rebuilds the view from all active targets.
         */
        private fun onImageUpdated(target: BaseThumbnailTarget<*>, item: SourceFile, info: ThumbnailData) {
            if (!activeTargets.values.contains(target)) return
            val targetInfo = "target=${target.hashCode()}, item=${item.name}"
            FileManagerLog.debugWithTag(
                "SelectionFilesHeapUpImpl",
                "onSelectionItemsUpdate: update image, $targetInfo"
            )
            updateHeapUpViewAndTrim()
        }

        /**
         * Returns the target cached for the file's path and starts a HeapUpImageLoader load only
         * on a miss. A null or empty path yields null.
         */
        private fun obtainImageTarget(item: SourceFile): BaseThumbnailTarget<*>? {
            val filePath = item.file.pathOf() ?: run {
                FileManagerLog.errorWithTag(
                    "SelectionFilesHeapUpImpl",
                    "obtainImageTarget: ERROR! path is empty, item=${item.name}"
                )
                return null
            }
            var target = targetsByPath[filePath]
            if (target == null) {
                target = imageLoader.loadHeapUpImage(item.file)
                targetsByPath[filePath] = target
            }
            return target
        }

        /**
         * Read from the bound container, so it is null before bind and after release.
         */
        override val loadingStartTime: Long? get() = container?.loadingStartTime

        override fun describeExtra(extra: Any?): String {
            // Yields "heapUpMap(size=N)" for a map extra and the string "null" otherwise.
            return (extra as? Map<*, *>)?.let { "heapUpMap(size=${it.size})" }.toString()
        }

        override fun showLoading() {
            container?.showAsLoading(true)
        }

        /**
         * Applies a map extra to the bound container; other extras, or no container, are ignored.
         */
        override fun hideLoading(extra: Any?) {
            val container = container ?: return
            (extra as? Map<*, *>)?.let { applyHeapUpMap(container, it) }
        }

        private fun FileItem2.pathOf(): String? = path.takeUnless { it.isNullOrEmpty() }

        /**
         * Cancels a pending trim first so it cannot run against the collections being cleared.
         * Then it releases every target still cached by path; active and idle targets were all
         * obtained through that cache.
         */
        fun clearTargets() {
            job?.cancel()
            job = null
            targetsByPath.values.forEach(BaseThumbnailTarget<*>::release)
            targetsByPath.clear()
            activeTargets.clear()
            idleTargets.clear()
            resetLoading()
        }

        /**
         * The finally block runs the trim check even if the update throws; the update's Boolean is
         * returned.
         */
        private fun updateHeapUpViewAndTrim() = try {
            updateHeapUpView()
        } finally {
            launchTrimIfNeeded()
        }

        /**
         * Returns false when unbound, or when any active target's data is a placeholder, which
         * requests the loading state. Otherwise the loaded map goes to dismissLoading and true is
         * returned. When no target has data yet, the map is empty and is dismissed too.
         */
        private fun updateHeapUpView(): Boolean {
            if (container == null) return false
            val targetsInfo = activeTargets.values.map { it.hashCode() }
            FileManagerLog.debugWithTag(
                "SelectionFilesHeapUpImpl",
                "updateHeapUpView: targets=${targetsInfo}"
            )
            val heapUpMap = filterLoadedResults(activeTargets)
            val heapUpMapInfo = heapUpMap.map { (item, data) ->
                val path = data.fileBean
                val name = item.name
                "(file=${path.fileCacheKey()}, isLoading=${data.isPlaceHolder}, item=$name)"
            }
            FileManagerLog.debugWithTag(
                "SelectionFilesHeapUpImpl",
                "updateHeapUpView: heapUpMap=${heapUpMapInfo}"
            )
            // 加载中，进行动效处理
            if (!heapUpMap.isEmpty() && heapUpMap.values.firstOrNull { it.isPlaceHolder } != null) {
                requireShowLoading()
                return false
            }
            dismissLoading(heapUpMap)
            return true
        }

        private fun applyHeapUpMap(
            container: SelectionHeapUpContainer,
            heapUpMap: Map<*, *>
        ) {
            FileManagerLog.debugWithTag(
                "SelectionFilesHeapUpImpl",
                "updateLoadedHeapUp: heapUpMap=${heapUpMap.size}"
            )
            container.showAsLoading(false)
            container.heapUpView.showHeapUp(heapUpMap)
        }

        /**
         * Keeps only targets whose LiveData already holds a value, in the input map's iteration
         * order.
         */
        private fun filterLoadedResults(
            map: Map<SourceFile, BaseThumbnailTarget<*>>
        ): Map<SourceFile, ThumbnailData> {
            val result = LinkedHashMap<SourceFile, ThumbnailData>()
            map.forEach { (item, target) ->
                val info = target.thumbnailLiveData.value ?: return@forEach
                result[item] = info
            }
            return result
        }

        /**
         * Starts at most one trim at a time, only when more than MAX_IDLE_TARGETS are idle; the
         * coroutine clears job when done.
         */
        private fun launchTrimIfNeeded() {
            if (idleTargets.size <= MAX_IDLE_TARGETS) return
            if (job != null) return

            val scope = mainScope
            job = scope.launch {
                trimIdleTargets()
                job = null
            }
        }

        /**
         * Removes idle targets from the tail, the longest idle, until three remain. Each removed
         * target also loses its path entry, so a later selection loads it afresh. Example: with
         * five idle targets, the two oldest are released. Targets that became active again are
         * dropped from the deque without release.
         */
        private fun trimIdleTargets() {
            while (idleTargets.size > MAX_IDLE_TARGETS) {
                val target = idleTargets.removeLast()
                if (activeTargets.values.contains(target)) continue
                target.fileBean.pathOf()?.let(targetsByPath::remove)
                target.release()
                FileManagerLog.debugWithTag(
                    "SelectionFilesHeapUpImpl",
                    "autoFreeMemory: target=${target.hashCode()}"
                )
            }
        }
    }

    /**
     * Written by launchTrimIfNeeded, the trim coroutine and clearTargets; volatile so each sees
     * the latest value.
     */
    @Volatile
    private var job: Job? = null

    private companion object {
        const val TAG = "SelectionFilesHeapUpImpl"
        /**
         * Idle targets beyond this count are released by trimIdleTargets.
         */
        const val MAX_IDLE_TARGETS = 3
    }
}
