/*
 * Tracks file-browser navigation as a stack of PathInfo entries, where index 0 is the current
 * directory and the last entry is the root. The root is chosen from the path's storage location at
 * construction and on each updateRootPath call, which also resets the stack to that root alone.
 * pushTo rebuilds the whole stack from a path up to the root without touching the back callback,
 * while pushPathInfo, popPath and popTo move through the stack and register the callback.
 */
package app.fileops.path

import app.navigation.BackAction
import com.velvatra.common.back.PredictiveBackUtils.addBackChecker
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StorageUtils
import storage2.StorageLocations
import java.util.LinkedList

/**
 * 文件路径处理类.
 *
 * @property rootPath 当前路径所属的根路径
 * @property rootPathInfo 当前路径所属的根路径信息
 */
abstract class FilePathHelper(
    currentPath: String,
    private val fixedRoot: Boolean = false,
    shortcutRootPath: String? = null
) {

    private var backCallback: BackAction? = null

    /**
     * Can differ from rootPathInfo: when no storage location matches, this is the current path
     * while rootPathInfo holds an empty path.
     */
    private var rootPath: String? = null

    private var rootPathInfo: PathInfo? = null

    /**
     * True when the path given to updateRootPath is itself the root; it is handed to BackAction
     * only when that is first created.
     */
    private var showRoot = true
    /**
     * Declared before the init block, so it already exists when the constructor's updateRootPath
     * clears it. It holds nullable entries, which getCurrentPathInfo and popPath replace with the
     * root info.
     */
    private val pathStack = LinkedList<PathInfo?>()

    init {
        updateRootPath(currentPath, shortcutRootPath)
        LogUtils.d(TAG, "initRootPath mRootPathInfo=$rootPathInfo")
    }

    /**
     * 注册返回切换回调
     */
    fun registerBackCallback() {
        // BackAction is built once with showRoot as it is at that moment; later changes to
        // showRoot do not reach it, but addBackChecker is called again on every registration.
        if (backCallback == null)
            backCallback = BackAction(this, showRoot)
        backCallback?.let { addBackChecker(it) }
    }

    /**
     * 根据路径更新根路径
     */
    fun updateRootPath(currentPath: String, shortcutRootPath: String? = null) {
        LogUtils.d(TAG, "updateRootPath currentPath=$currentPath  shortcutRootPath=$shortcutRootPath")
        pathStack.clear()
        val sdcardRootPath = getSdcardRootPath()
        val internalRootPath = getInternalRootPath()
        val storageVolumes = getStorageVolumes()
        val dfmPath = getDfmPath()
        val remotePath = getRemoteMacPath()
        if (fixedRoot) {
            // A fixed root skips the storage checks: shortcutRootPath wins, then the SD card root,
            // then currentPath itself.
            val path = shortcutRootPath ?: sdcardRootPath ?: currentPath
            LogUtils.d(TAG, "rootPath=$path")
            rootPathInfo = PathInfo(path)
            rootPath = path
        } else if (sdcardRootPath != null && currentPath.startsWith(sdcardRootPath)) {
            rootPathInfo = PathInfo(sdcardRootPath)
            rootPath = sdcardRootPath
        } else if (internalRootPath != null && currentPath.startsWith(internalRootPath)) {
            rootPathInfo = PathInfo(internalRootPath)
            rootPath = internalRootPath
        } else if (StorageUtils.isSpecialStoragePath(currentPath)) {
            rootPathInfo = PathInfo(StorageLocations.sdDirectory)
            rootPath = StorageLocations.sdDirectory
        } else if (dfmPath != null && StorageUtils.isDfmPath(currentPath)) {
            rootPathInfo = PathInfo(dfmPath)
            rootPath = dfmPath
        } else if (remotePath != null && currentPath.startsWith(remotePath)) {
            LogUtils.d(TAG, "updateRootPath remoteMacPath $remotePath")
            rootPathInfo = PathInfo(remotePath)
            rootPath = remotePath
        } else {
            var isCurrentPathInStoragePaths = false
            if (storageVolumes != null) {
                // There is no break, so when several volumes prefix currentPath the last match in
                // the list becomes the root.
                for (path in storageVolumes) {
                    if (currentPath.startsWith(path)) {
                        isCurrentPathInStoragePaths = true
                        rootPathInfo = PathInfo(path)
                        rootPath = path
                    }
                }
            }

            // Fallback: for example, a currentPath of "/x/y" that matches nothing gives rootPath
            // "/x/y" with an empty-path rootPathInfo, so isRootPath("/x/y") is true below.
            if (!isCurrentPathInStoragePaths) {
                rootPathInfo = PathInfo("")
                rootPath = currentPath
            }
        }

        // The stack was cleared above, so it now holds only the root entry and canGoUp is false.
        pathStack.push(rootPathInfo)
        var isRootPath = isRootPath(currentPath)
        this.showRoot = isRootPath
        LogUtils.d(TAG, "updateRootPath mRootPathInfo=$rootPathInfo showRoot:$isRootPath mRootPath=$rootPath, mPathStack $pathStack")
    }

    /**
     * 判断是否为内部存储的根目录
     */
    abstract fun isInternalRootPath(path: String): Boolean

    /**
     * 判断是否为外接SD的根路径
     */
    abstract fun isSdcardRootPath(path: String): Boolean

    /**
     * 获取路径栈的大小
     */
    fun getStackSize() = pathStack.size

    /**
     * 判断是否是挂载点
     */
    fun isRootPlaceholder(path: String) = path == StorageLocations.sdDirectory

    /**
     * 返回外接SD的根路径
     */
    abstract fun getSdcardRootPath(): String?

    /**
     * 返回内部存储的根路径
     */
    abstract fun getInternalRootPath(): String?

    /**
     * 返回当前的路径
     */
    fun getCurrentPath(): String? = getCurrentPathInfo()?.getPath()

    /**
     * 返回Dfm路径
     */
    abstract fun getDfmPath(): String?

    abstract fun getParentPath(path: String): String

    /**
     * 返回Dfm设备名称
     */
    abstract fun getDfmDeviceName(): String?
    /**
     * 获取扩展的根路径
     */
    open fun getExtraRootPath(): String? {
        return null
    }

    /**
     * 获取RemoteMacPath
     */
    open fun getRemoteMacPath(): String? {
        // Null by default, which skips the remote branch of updateRootPath.
        return null
    }

    /**
     * 获取存储挂载点目录
     */
    abstract fun getStorageVolumes(): List<String>?

    /**
     * 返回根目录
     */
    fun getRootPath() = rootPath

    /**
     * 返回根路径的信息
     */
    fun getRootPathInfo() = rootPathInfo

    /**
     * 返回当前的路径信息
     */
    fun getCurrentPathInfo() = pathStack.peek() ?: getRootPathInfo()

    /**
     * 判断是否需要显示回到首页的主页入口
     */
    open fun isNavigable(): Boolean = true

    /**
     * 判断是否可以返回上一层路径
     */
    fun canGoUp() = (pathStack.size - 1) > 0

    /**
     * 获取指定index处的PathInfo对象，不Pop
     */
    fun getPathInfoAt(index: Int): PathInfo? {
        val size = pathStack.size
        // Index 0 is the current directory and size - 1 is the root; out-of-range indices give
        // null instead of throwing.
        return if (index in 0..<size) pathStack[index] else null
    }

    /**
     * 获取栈大小
     */
    fun getPathCount(): Int {
        return pathStack.size
    }

    /**
     * Pop当前路径
     */
    fun popPath(): PathInfo? {
        val pathInfo = if (canGoUp()) {
            // canGoUp needs two entries, so the root is never popped. The removed entry is
            // returned, not the new top, and a null entry is reported as the root info.
            pathStack.pop() ?: rootPathInfo
        } else {
            null
        }
        if (pathInfo != null) {
            registerBackCallback()
        }
        return pathInfo
    }

    /**
     * Push一个PathInfo
     */
    fun pushPathInfo(pathInfo: PathInfo?): Int {
        // A null entry changes nothing and just reports the current size.
        if (pathInfo == null) return pathStack.size
        val peek = pathStack.peek()
        // The incoming entry's position and offsetY are written onto the current top first, even
        // if the push is then skipped as a duplicate.
        peek?.let {
            it.setPosition(pathInfo.getPosition())
            it.setOffsetY(pathInfo.getOffsetY())
        }
        // contains uses PathInfo.equals, so any entry with the same path anywhere in the stack
        // blocks the push.
        if (!pathStack.contains(pathInfo)) {
            pathStack.push(pathInfo)
            registerBackCallback()
        }
        return pathStack.size
    }

    /**
     * 路径是否为根路径
     */
    fun isRootPath(path: String) = rootPath == path

    /**
     * Push一个新的路径
     */
    fun pushTo(path: String, extra: String = "") {
        // With no root nothing is pushed; the root itself resets the stack to one root entry
        // carrying extra.
        if (rootPath == null || isRootPath(path)) {
            if (isRootPath(path)) {
                pathStack.clear()
                pathStack.addLast(PathInfo(path, extra))
                LogUtils.d(
                    TAG,
                    "pushTo B END path $path, mRootPath $rootPath, mPathStack $pathStack "
                )
            }
            return
        }
        // 是否为子路径
        if (path.startsWith(rootPath!!)) {
            pathStack.clear()
            pathStack.addLast(PathInfo(path, extra))
            LogUtils.d(TAG, "pushTo path $path, mRootPath $rootPath START")
        } else {
            // A path outside the root leaves the stack untouched.
            return
        }
        // A storage root or the placeholder gets the configured root added straight after it, with
        // no parent walk.
        if (isInternalRootPath(path) || isSdcardRootPath(path) || isRootPlaceholder(path)) {
            pathStack.addLast(
                PathInfo(
                    getRootPath()!!
                )
            )
            return
        } else {
            // Worked case with root "/r" and no storage roots in between: pushTo("/r/a/b") gives
            // [/r/a/b, /r/a, /r]. The walk stops at the root, which is appended after the loop.
            var localParentPath = getParentPath(path)
            var isBreak = false
            while (!isRootPath(localParentPath) && localParentPath.isNotEmpty()) {
                LogUtils.d(TAG, "pushTo while parent $localParentPath")
                pathStack.addLast(PathInfo(localParentPath))
                // Meeting a storage root or the placeholder that is not the configured root makes
                // the walk jump to the root's parent.
                if (isInternalRootPath(localParentPath) ||
                    isSdcardRootPath(localParentPath) ||
                    isRootPlaceholder(localParentPath)
                ) {
                    if (!isRootPath(localParentPath)) {
                        localParentPath = getParentPath(getRootPath()!!)
                    } else {
                        break
                    }
                } else {
                    localParentPath = getParentPath(localParentPath)
                }
                // Reaching the top of the filesystem, where the parent is empty, stops the walk
                // without appending the root.
                if (localParentPath.isEmpty()) {
                    isBreak = true
                    break
                }
            }
            if (!isBreak && isRootPath(localParentPath)) {
                pathStack.addLast(PathInfo(localParentPath))
            }
        }
        LogUtils.d(
            TAG,
            "pushTo A END path $path, mRootPath $rootPath, mPathStack $pathStack "
        )
    }

    /**
     * 弹出指定index的路径
     */
    fun popTo(index: Int): PathInfo? {
        var localIndex = index
        val size = pathStack.size
        // An index of -1, or one at or past the size, returns null and leaves the stack unchanged.
        return if (localIndex == -1 || localIndex >= size) {
            null
        } else {
            // Drops the first index entries: with [b, a, r], popTo(1) leaves [a, r] and returns a;
            // popTo(0) removes nothing but still registers the callback.
            while (localIndex-- > 0) {
                pathStack.removeAt(0)
            }
            registerBackCallback()
            pathStack.first
        }
    }

    /**
     * 判断当前路径是否为虚拟路径
     */
    open fun isVirtualRoot(): Boolean {
        return false
    }

    /**
     * 路径对象
     */
    open class PathInfo(mPath: String) {
        private val path: String = mPath
        private var extra: String = ""
        /**
         * Scroll position and offset saved for this directory, written by pushPathInfo when a new
         * entry is pushed over it.
         */
        private var position = 0
        private var offsetY = 0

        constructor(path: String, position: Int, offsetY: Int) : this(path) {
            this.position = position
            this.offsetY = offsetY
        }

        constructor(path: String, extra: String) : this(path) {
            this.extra = extra
        }

        fun getExtra() = extra

        fun getPath() = path

        fun getPosition() = position

        fun getOffsetY() = offsetY

        fun setExtra(extra: String) {
            this.extra = extra
        }

        fun setPosition(position: Int) {
            this.position = position
        }

        fun setOffsetY(offsetY: Int) {
            this.offsetY = offsetY
        }

        /**
         * Equal only for the same class and the same path; extra, position and offsetY are
         * ignored, and a subclass instance never equals a base PathInfo.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null) return false
            if (javaClass != other.javaClass) return false
            other as PathInfo
            if (path != other.path) return false
            return true
        }

        override fun hashCode(): Int {
            // Matches equals by using only path: 31 * 1 + path.hashCode().
            val prime = 31
            var result = 1
            result = prime * result + path.hashCode()
            return result
        }

        override fun toString(): String {
            return "PathInfo(mPath='$path', extra=$extra, position=$position, y=$offsetY)"
        }
    }

    companion object {
        private const val TAG = "FilePathHelper"
    }
}
