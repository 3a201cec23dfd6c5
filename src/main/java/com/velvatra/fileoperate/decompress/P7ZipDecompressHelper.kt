/*
 * Drives extraction, listing, password testing and encryption checks of archives by building 7z
 * command strings and handing them to UnCompress7ZipUtils, which either runs them and returns an
 * exit code or returns a flat list of string fields. internalDecompress registers the instance as
 * the UnCompress7ZipUtils helper for the length of a run, so the companion cancelDecompress can
 * reach it, and clears that registration afterwards. Runs are gated by a shared list of active
 * archive paths and one monitor: while that list holds more than two paths, a new run waits until
 * notifyLockReleased is called. Passwords are kept per archive path in a shared map and reused
 * when no password is passed in.
 */
package com.velvatra.fileoperate.decompress

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.ArrayMap
import app.filelist.FileItem2
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.FileManagerLog
import com.p7zip.util.UnCompress7ZipUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

internal class P7ZipDecompressHelper : DecompressHelper() {

    /**
     * Listener of the run in progress; it is cleared when the run ends or is cancelled, so later
     * progress reports reach no caller.
     */
    private var listener2: DecompressHelper.DecompressListener? = null
    /**
     * Baseline for reportProgress: 1 at the start of a run, or 10 once the run had to wait for the
     * lock.
     */
    private var progress = 0
    /**
     * Archive path of the last run that got past the lock; cancelDecompress appends it to the
     * active list, and a run ending with -1 removes it.
     */
    private var sourcePath : String? = null

    /**
     * Accepts every archive; no format check is done here.
     */
    override fun isSupportDecompress(sourceFile: FileItem2): Boolean {
        return true
    }

    /**
     * Follows the same rule as the early return in internalIsEncrypted: a listing of exactly two
     * fields, made without a password, counts as encrypted.
     */
    fun checkPreviewIsEncrypted(sourceFile: FileItem2): Boolean {
        FileManagerLog.debugWithTag(TAG, "checkPreviewIsEncrypted start")
        val currentPath = "'" + sourceFile.mData + "' "
        val lists = UnCompress7ZipUtils.getRarInfoList("7z l $currentPath")
        FileManagerLog.debugWithTag(TAG, "checkPreviewIsEncrypted lists size = " + lists.size)
        return lists.size == 2
    }

    /**
     * Placeholder entry with an empty name, size 0 and the directory flag set; only the path is
     * filled in.
     */
    override fun newDecompressFile(path: String): DecompressFileData {
        return DecompressFileData("", 0, true).withPath(path) as DecompressFileData
    }

    /**
     * Deletes the children before the directory itself, because File.delete fails on a non-empty
     * directory; a null child list leaves only the attempt to delete the directory.
     */
    fun deleteRecursively(file: File) {
        if (file.isDirectory) {
            JavaFileHelper.listFiles2(file)?.forEach {
                deleteRecursively(it)
            }
            file.delete()
        } else {
            file.delete()
        }
    }

    /**
     * Drops the listener and the helper registration so no further progress reaches the caller.
     * With no recorded source path, one waiting run is woken; otherwise that path is appended to
     * the active list.
     */
    override fun cancelDecompress() {
        super.cancelDecompress()

        listener2 = null
        UnCompress7ZipUtils.setHelper(null)
        if (sourcePath.isNullOrEmpty()) {
            notifyLockReleased()
        } else {
            sourcePath?.let {
                addActiveFile(it)
            }
        }
    }

    /**
     * Builds and runs one extraction and returns true only on exit code 0. Example: source
     * /a/b.7z, destination /out, password x and one selected entry dir/f.txt give "7z x '/a/b.7z'
     * '-o/out' '-px' '-i!dir/f.txt' -aoa ". Without selected entries the whole archive is
     * extracted, and -aoa overwrites existing files without asking.
     */
    override fun internalDecompress(
        sourceFile: FileItem2,
        destParentFile: FileItem2,
        password: String?,
        files: MutableList<BaseDecompressFile>?,
        listener: DecompressHelper.DecompressListener?
    ): Boolean {
        FileManagerLog.debugWithTag(TAG, "internalDecompress")
        listener2 = listener
        listener2?.onProgress(1)
        progress = 1
        // With more than two active paths this thread blocks on the shared monitor. A delayed post
        // on the main thread raises the shown progress to 10 after 4000 ms, and an interrupt
        // during the wait ends the run with false.
        if (hasPendingFiles()) {
            val handler: Handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                listener2?.let {
                    it.onProgress(10)
                }
            }, 4000)
            progress = 10
            if (!waitForLock()) {
                return false
            }
        }

        // A cancel during the wait stops the run before any command is built or the source path is
        // recorded.
        if (isCancelled.get()) {
            return false
        }

        sourcePath = sourceFile.mData
        val sourcePath2 = sourceFile.mData
        val destParentPath = destParentFile.mData

        val cmdCompress = StringBuilder("7z ")
        cmdCompress.append("x ")
        cmdCompress.append("'$sourcePath2' ")
        cmdCompress.append("'-o$destParentPath' ")
        // An explicit password wins. Otherwise one stored with putPassword for this path is used,
        // and with neither, no -p switch is added.
        if (!password.isNullOrEmpty()) {
           //解压密码
            cmdCompress.append("'-p$password' ")
        } else {
            val pass = getPassword(sourceFile.mData!!)
            if (!pass.isNullOrEmpty()) {
                cmdCompress.append("'-p$pass' ")
            }
        }

        if (files != null && files.size > 0) {
            val it: Iterator<*> = files.iterator()
            var item: BaseDecompressFile
            while (it.hasNext()) {
                item = it.next() as BaseDecompressFile
                cmdCompress.append("'-i!" + item.mData + "' ")
                FileManagerLog.debugWithTag(TAG, "internalDecompress p7file.mData =  " + item.mData)
            }
        }
        cmdCompress.append("-aoa ")
        // Registered before the blocking call so that the companion cancelDecompress can find this
        // run while it executes.
        UnCompress7ZipUtils.setHelper(this)
        var result = UnCompress7ZipUtils.executeCommand(cmdCompress.toString())
        // A cancelled run is reported as -1 whatever the command returned, and it gets no progress
        // of 100.
        if (!isCancelled.get()) {
            listener2?.onProgress(100)
        } else {
            result = -1
        }
        listener2 = null
        // Another run may have registered itself in the meantime, so only this instance's own
        // registration is cleared.
        if (UnCompress7ZipUtils.getHelper() == this) {
            UnCompress7ZipUtils.setHelper(null)
        }
        // Any failure deletes the whole destination directory, not only the files this run wrote.
        // Only -1, which every cancelled run returns, removes the source from the active list and,
        // when at most two paths remain, wakes one waiting run.
        if (result != 0) {
            FileManagerLog.debugWithTag(TAG, "internalDecompress destParentFile.mData =  " + destParentFile.mData + " result = " + result)
            deleteRecursively(File(destParentFile.mData))
            if (result == -1) {
                sourcePath?.let {
                    removeActiveFile(it)
                }

                if (!hasPendingFiles()) {
                    notifyLockReleased()
                }
            }
        }
        return result == 0
    }

    /**
     * Lists the archive, using any stored password, and builds the preview tree. It returns code
     * 114 with no map for a two-field listing and 113 with no map for more than 80 fields, which
     * is over 20 entries. Otherwise it returns 111 with the tree, and an empty listing gives 111
     * with an empty map.
     */
    override fun internalPreview(sourceFile: FileItem2): Pair<Int, ArrayMap<String, MutableList<BaseDecompressFile>>?> {
        FileManagerLog.debugWithTag(TAG, "internalPreview start")
        val cmdUnCompressList = StringBuilder("7z ")
        cmdUnCompressList.append("l ")
        val currentPath = "'" + sourceFile.mData + "' "
        cmdUnCompressList.append(currentPath)
        val pass2 = passwords[sourceFile.mData]
        if (!TextUtils.isEmpty(pass2)) {
            cmdUnCompressList.append(" '-p$pass2' ")
        }
        val lists = UnCompress7ZipUtils.getRarInfoList(cmdUnCompressList.toString())
        FileManagerLog.debugWithTag(TAG, "internalPreview start 2 lists.size = " + lists.size)
        val previewMap = ArrayMap<String, MutableList<BaseDecompressFile>>()
        if (lists.size == 2) {
            return Pair(114, null)
        }

        if (lists.size > 80) {
            return Pair(113, null)
        }


        // 每4个元素对应一个条目
        val lastIndex: Int = (lists.indices step 4).lastOrNull() ?: -1
        if (lastIndex >= 0) {
            var i = 0
            while (true) {
                val mName = lists[i] as String
                val flagNum = (lists[i + 1] as String).toInt()
                val isDic = flagNum == 1
                val mSize = (lists[i + 3] as String).toLong()
                createPreviewFileTree(
                    DecompressFileData(mName, mSize, isDic),
                    previewMap
                )
                if (i == lastIndex) {
                    break
                }
                i += 4
            }
        }

        return Pair(111, previewMap)
    }

    /**
     * Runs the 7z test command with the given password and takes exit code 0 as a correct
     * password. Nothing is stored here.
     */
    override fun internalVerifyPassword(sourceFile: FileItem2, password: String?): Boolean {
        val currentPath = "'" + sourceFile.mData + "' "
        val passWord = "'-p$password' "
        val cmdCompress = StringBuilder("7z ")
        cmdCompress.append("t ")
        cmdCompress.append(currentPath)
        cmdCompress.append(passWord)
        cmdCompress.append("-r ")
        val result = UnCompress7ZipUtils.executeCommand(cmdCompress.toString())
        FileManagerLog.debugWithTag(TAG, "internalVerifyPassword result =  $result} ")
        return result == 0
    }
    /**
     * Lists the archive without a password. Two fields means encrypted; otherwise the scan stops
     * at the first entry whose third field is 1, so one encrypted entry is enough. An empty
     * listing gives false.
     */
    override fun internalIsEncrypted(sourceFile: FileItem2): Boolean {
        // 判断是否有密码
        FileManagerLog.debugWithTag(TAG, "internalIsEncrypted start")
        val currentPath = "'" + sourceFile.mData + "' "
        val cmdUnCompressList = StringBuilder("7z ")
        cmdUnCompressList.append("l ")
        cmdUnCompressList.append(currentPath)
        val lists = UnCompress7ZipUtils.getRarInfoList(cmdUnCompressList.toString())
        FileManagerLog.debugWithTag(TAG, "internalIsEncrypted lists size = " + lists.size)
        if (lists.size == 2) {
            return true
        }
        var result = false
        // 每4个元素对应一个条目
        val lastIndex: Int = (lists.indices step 4).lastOrNull() ?: -1
        if (lastIndex >= 0) {
            var i = 0
            while (true) {
                val flagNum = (lists[i + 2] as String).toInt()
                result = flagNum == 1
                FileManagerLog.debugWithTag(TAG, "internalIsEncrypted isEncrypt = $result")
                if (result || i == lastIndex) {
                    break
                }
                i += 4
            }
        }
        return result
    }
    /**
     * Forwards only values above the baseline set at the start of the run: with baseline 10, a
     * report of 5 is dropped and 30 is passed on. The baseline itself is not raised here.
     */
    fun reportProgress(progress: Int) {
        if (progress > this.progress) {
            listener2?.let {
                it.onProgress(progress)
            }
        }
    }

    companion object {
        private const val TAG = "P7ZipDecompressHelper"

        /**
         * Shared by all instances and keyed by archive path; entries stay until clearPasswords.
         */
        private val passwords : HashMap<String, String> = HashMap()
        /**
         * Paths counted by hasPendingFiles; adding and removing synchronize on the list itself.
         */
        private val activeFiles = ArrayList<String>()

        /**
         * Monitor that waitForLock waits on and notifyLockReleased signals.
         */
        private val lock = Object()

        /**
         * Runs when the companion is first used; a load failure is logged and not rethrown.
         */
        init {
            val result = runCatching {
                loadLibrary()
            }.exceptionOrNull()
            if (result != null) {
                FileManagerLog.errorWithTagAndThrowable(TAG, "initP7zipSo exception", result)
            }
        }

        /** Cancels the decompression a 7z helper is running now, if one is. */
        fun cancelDecompress() {
            (UnCompress7ZipUtils.getHelper() as? P7ZipDecompressHelper)?.cancelDecompress()
        }

        fun getLock(): Object {
            return lock
        }

        /**
         * Waits once, not in a loop, and only if more than two paths are active on entry; it
         * returns false only when interrupted.
         */
        fun waitForLock(): Boolean {
            val result: Boolean
            try {
                synchronized(getLock()) {
                    if (hasPendingFiles()) {
                        getLock().wait()
                    }
                }
                result = true
            } catch (e: InterruptedException) {
                return false
            }
            return result
        }

        /**
         * Three or more active paths count as pending.
         */
        fun hasPendingFiles() = activeFiles.size > 2

        /**
         * Wakes a single waiting thread, not all of them.
         */
        fun notifyLockReleased() {
            try {
                synchronized(getLock()) {
                    getLock().notify()
                }
            } catch (e: InterruptedException) {
                FileManagerLog.debugWithTag(TAG, "notifyLockReleased e = $e")
            }
        }

        /**
         * An empty path or password is ignored, so a stored entry is never overwritten with an
         * empty one.
         */
        fun putPassword(path: String, pass : String) {
            if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(pass)) {
                passwords[path] = pass
            }
        }

        fun getPassword(path : String): String? {
            return passwords[path]
        }

        fun clearPasswords() {
            passwords.clear()
        }

        fun addActiveFile(filepath: String) {
            synchronized(activeFiles) {
                activeFiles.add(filepath)
            }
        }

        fun removeActiveFile(filepath: String) {
            synchronized(activeFiles) {
                activeFiles.remove(filepath)
            }
        }

        /**
         * On first use, copies the library from assets into the app-private libs directory, then
         * loads it from there by absolute path.
         */
        fun loadLibrary() {
            FileManagerLog.debugWithTag(TAG, "initP7zipSo start")
            if (!isLibraryInstalled()) {
                copyLibraryToData()
            }
            val file =
                File(MyApplication.getContext().getDir("libs", Context.MODE_PRIVATE), "libp7zip_1.so")
            System.load(file.absolutePath)
            FileManagerLog.debugWithTag(TAG,"initP7zipSo end")
        }

        fun isLibraryInstalled(): Boolean {
            val file =
                File(MyApplication.getContext().getDir("libs", Context.MODE_PRIVATE), "libp7zip_1.so")
            return file.exists()
        }

        /**
         * Streams in 1024-byte chunks. On an IO error the partial file is deleted, so
         * isLibraryInstalled does not report it as present.
         */
        fun copyLibraryToData() {
            FileManagerLog.debugWithTag(TAG, "copyP7ZipSoToData")
            var inputStream: InputStream? = null
            var fileOutputStream: FileOutputStream? = null
            try {
                inputStream = MyApplication.getContext().getAssets().open("libp7zip_1.so")
                val localFile =
                    File(MyApplication.getContext().getDir("libs", Context.MODE_PRIVATE), "libp7zip_1.so")
                fileOutputStream = FileOutputStream(localFile)
                val buffer = ByteArray(1024)
                while (true) {
                    val read = inputStream?.read(buffer) ?: 0
                    if (read <= 0) {
                        break
                    }
                    fileOutputStream.write(buffer, 0, read)
                }
                fileOutputStream.flush()
            } catch (e: IOException) {
                FileManagerLog.debugWithTag(TAG,"copyP7ZipSoToData e = $e")
                File(MyApplication.getContext().getDir("libs", Context.MODE_PRIVATE), "libp7zip_1.so").delete()
            } finally {
                try {
                    inputStream?.close()
                    fileOutputStream?.close()
                } catch (e2: IOException) {
                    FileManagerLog.debugWithTag(TAG,"copyP7ZipSoToData close e = $e2")
                }
            }
        }
    }


}
