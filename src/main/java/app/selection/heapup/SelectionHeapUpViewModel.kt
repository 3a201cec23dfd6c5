/*
 * Keeps the state behind the selection heap-up screen: a preview list of up to three selected
 * items, plus a running statistic of total size, selection count and per-type counts.
 * updateSelectedFiles runs on the main thread and ignores a selection whose paths match the last
 * one in the same order. Otherwise it rebuilds the preview, clears the old result and replaces the
 * scanner. Each SelectionFilesScanner walks the selected paths recursively on Dispatchers.IO in
 * viewModelScope. It publishes snapshots to scanResult on the main thread, first after 17 counted
 * entries, then every 129, and once more at the end.
 */
package app.selection.heapup

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velvatra.common.utils.LogUtils
import app.filelist.FileItem2
import app.filelist.RemoteFileBean
import app.selection.model.SourceFile
import app.selection.model.StatData
import app.thumbnail2.FileTypeChecker
import app.thumbnail2.resolveFileTypeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class SelectionHeapUpViewModel : ViewModel() {

    /**
     * At most three SourceFile entries built from the first selected items with a non-empty path.
     */
    private val selectionItems = MutableLiveData<List<SourceFile>>()

    /**
     * Latest scan snapshot; null when the selection is empty or before a new scan reports.
     */
    private val scanResult = MutableLiveData<StatData?>()

    /**
     * Copy of the last accepted selection, used only by isSameSelection.
     */
    private val selectedFiles = ArrayList<FileItem2>()

    fun observeSelection(
        lifecycleOwner: LifecycleOwner, observer: Observer<List<SourceFile>>
    ) {
        selectionItems.value?.let { observer.onChanged(it) }
        selectionItems.observe(lifecycleOwner, observer)
    }

    fun observeScanResult(
        lifecycleOwner: LifecycleOwner, observer: Observer<StatData?>
    ) {
        // This is pushed even when null, unlike observeSelection, so a new observer always gets an
        // initial call.
        observer.onChanged(scanResult.value)
        scanResult.observe(lifecycleOwner, observer)
    }

    fun removeSelectionObserver(observer: Observer<List<SourceFile>>) {
        selectionItems.removeObserver(observer)
    }

    fun removeScanResultObserver(observer: Observer<StatData?>) {
        scanResult.removeObserver(observer)
    }

    fun stopScanning() {
        scanner?.stop()
    }

    private fun isSameSelection(newSelection: List<FileItem2>): Boolean {
        // Equal size and equal path at each index counts as unchanged; for example [a, b] then [a,
        // c] differs at index 1. Two empty lists match, so an empty first call is ignored and
        // selectionItems stays unset.
        if (newSelection.size != selectedFiles.size) return false
        selectedFiles.forEachIndexed { index, fileItem2 ->
            val actual = newSelection.getOrNull(index) ?: return@forEachIndexed
            if (fileItem2.path != actual.path) return false
        }
        return true
    }

    fun updateSelectedFiles(context: Context, selection: List<FileItem2>) {
        LogUtils.debugWithTag(TAG, "updateSelectedFiles: size=${selection.size}")
        if (isSameSelection(selection)) {
            LogUtils.errorWithTag(TAG, "updateSelectedFiles: ignore since no selection changes")
            return
        }
        // Stored before the empty check so that a repeated empty call is recognised as unchanged.
        selectedFiles.let {
            it.clear()
            it.addAll(selection)
        }
        // An empty selection stops the scan and publishes an empty preview and a null result; the
        // stopped scanner stays in the field.
        if (selection.isEmpty()) {
            scanner?.stop()
            selectionItems.value = listOf()
            scanResult.value = null
            return
        }
        // Example: paths ["", b, c, d, e] give b with 3, c with 2 and d with 1; the empty path is
        // skipped and e falls past the cap.
        val items = selection.fold(ArrayList<SourceFile>()) { list, fileItem ->
            if (list.size >= 3) {
                return@fold list
            }
            if (fileItem.path.isNullOrEmpty()) {
                return@fold list
            }
            list.add(SourceFile(fileItem, 3 - list.size))
            return@fold list
        }
        selectionItems.value = items
        scanResult.value = null
        scanner?.stop()
        // Each change gets a fresh scanner, because a stopped one cannot restart while its scanJob
        // stays set.
        scanner = SelectionFilesScanner(context, selection).apply { start() }
    }

    private var scanner: SelectionFilesScanner? = null

    /**
     * One-shot scan of one selection. Its counters are touched only by its IO coroutine, while
     * stopped is written from the main thread.
     */
    inner class SelectionFilesScanner(context: Context, selection: Collection<FileItem2>) {

        /**
         * Only the application context is kept, and it is used for file type resolution.
         */
        private val appContext = context.applicationContext

        /**
         * Volatile because stop() writes it on the main thread while the IO coroutine reads it
         * between files.
         */
        @Volatile
        private var stopped = false
        /**
         * Selects the lower first threshold in maybeReport; the first publish clears it.
         */
        private var firstRun = true

        private val files = selection.toMutableList()

        private val typeCounts = mutableMapOf<Int, Int>()

        /**
         * Number of entries counted since the last publish.
         */
        private var scanCounter = 0

        /**
         * Declared sizes of RemoteFileBean items plus the length of each scanned non-directory
         * file.
         */
        private var totalSize = 0L

        /**
         * Number of selected items, not the number of files found during the scan.
         */
        private val fileCount: Int = files.size

        private fun countType(type: Int) {
            typeCounts[type] = typeCounts[type]?.inc() ?: 1
        }

        private var scanJob: Job? = null

        private suspend fun scanFiles(coroutineScope: CoroutineScope) {
            files.forEach { fileItem ->
                if (fileItem is RemoteFileBean) {
                    totalSize += fileItem.size
                }
            }
            // Null or empty paths are skipped; if none remain, nothing is published and scanResult
            // stays null.
            val roots = files.mapNotNull { it.path }
                .filter { it.isNotEmpty() }
                .map { File(it) }
            if (roots.isEmpty()) return
            for (file in roots) {
                if (coroutineScope.isStopped()) return
                scanFile(coroutineScope, file)
            }
            // Publishes the entries not yet reported; if the last entry triggered a publish, the
            // counter is 0 and this is skipped. A stopped scan returns earlier and never publishes
            // here.
            if (scanCounter > 0) {
                publishResult()
            }
        }

        private fun CoroutineScope.isStopped() = stopped || !isActive

        private suspend fun maybeReport() {
            // Over the first 16 calls the counter climbs from 0 to 16, and the 17th call publishes
            // and resets it. After that, each 129th call publishes, e.g. calls 146 and 275.
            val threshold = when {
                firstRun -> 16
                else -> 128
            }
            if (scanCounter < threshold) {
                scanCounter++
                return
            }
            scanCounter = 0
            publishResult()
        }

        private suspend fun publishResult() {
            firstRun = false
            // toMap snapshots the counts, so later counting on IO does not change a published
            // value.
            val result = StatData(totalSize, fileCount, typeCounts.toMap())
            // Switches to Main because LiveData.value may only be set on the main thread.
            withContext(Dispatchers.Main) {
                scanResult.value = result
            }
        }

        private suspend fun scanFile(coroutineScope: CoroutineScope, file: File) {
            // Directories are counted and advance the report counter just like files.
            val isDirectory = countFile(file)
            maybeReport()
            if (!isDirectory) return
            // Depth-first walk; listFiles returns null for unreadable directories or on I/O
            // errors, and such directories are skipped.
            file.listFiles()?.let { files ->
                if (files.isEmpty()) return
                files.forEach { subFile ->
                    if (coroutineScope.isStopped()) return
                    scanFile(coroutineScope, subFile)
                }
            }
        }

        // Counts the file under its type group key and returns whether it is a directory
        private fun countFile(file: File): Boolean {
            if (file.isDirectory) {
                countType(1)
                return true
            } else {
                val fileType = file.resolveFileTypeOf(appContext)
                // The first matching check wins, so a type that passes both isApkType and
                // isArchiveType is counted under 6.
                when {
                    FileTypeChecker.isApkType(fileType) -> {
                        countType(6)
                    }
                    FileTypeChecker.isArchiveType(fileType) -> {
                        countType(7)
                    }
                    FileTypeChecker.isAudioType(fileType) -> {
                        countType(4)
                    }
                    FileTypeChecker.isDocType(fileType) -> {
                        countType(5)
                    }
                    FileTypeChecker.isImageType(fileType) -> {
                        countType(2)
                    }
                    FileTypeChecker.isVideoType(fileType) -> {
                        countType(3)
                    }
                    else -> {
                        countType(0)
                    }
                }
                totalSize += file.length()
            }
            return false
        }

        fun start() {
            // No-op for an empty selection or a second start.
            if (fileCount < 1) return
            if (scanJob != null) return
            LogUtils.debugWithTag(TAG, "SelectionFilesScanner.start: ${hashCode()}")
            // viewModelScope also cancels the scan when the view model is cleared.
            scanJob = viewModelScope.launch(Dispatchers.IO) {
                scanFiles(this)
            }
        }

        fun stop() {
            // Ignored if the scanner never started or was already stopped.
            if (scanJob == null) return
            if (stopped) return
            LogUtils.debugWithTag(TAG, "SelectionFilesScanner.stop: ${hashCode()}")
            // isStopped checks both the flag and the job's cancellation, so either one ends the
            // walk.
            stopped = true
            scanJob?.cancel()
        }
    }

    companion object {
        private const val TAG = "SelectionHeapUpViewModel"
    }
}
