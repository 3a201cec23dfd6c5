/*
 * Builds and launches an intent that opens the system documents UI at a path on primary external
 * storage. getIntent views the root of the external storage provider and attaches a DocumentStack
 * from getDocumentStack. That stack describes the storage root, including its free space from
 * getAvailableSize, and holds one DocumentInfo per folder from the storage root down to the path.
 * startDocumentsUIIntent pins the intent to one of two documents UI packages, chosen by SDK level
 * and build region, and retries with the other package if the first is not found.
 */
package com.android.documentsui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.StatFs
import android.provider.DocumentsContract
import com.android.documentsui.base.DocumentInfo
import com.android.documentsui.base.DocumentStack
import com.android.documentsui.base.RootInfo
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.PackageUtils
import com.velvatra.common.utils.VersionUtils
import com.oplus.filemanager.interfaze.privacy.CollectPrivacyUtils
import java.io.File

object DocumentUtil {
    /**
     * Every DocumentInfo built here uses this authority, and each child document ID is the
     * DOCUMENT_ID prefix followed by the path relative to the storage directory.
     */
    const val AUTHORITY: String = "com.android.externalstorage.documents"
    const val ROOT_ID: String = "primary"
    const val DOCUMENT_ID: String = "primary:"

    const val TAG = "DocumentUtil"

    const val PACKAGE_NAME = "com.google.android.documentsui"
    const val EXTRA_STACK = "com.android.documentsui.STACK"

    val ALL_MIMETYPES = arrayOf(
        "image/*",
        "video/*",
        "audio/*",
        "application/ogg",
        "application/x-flac",
        "application/epub+zip"
    )

    @JvmStatic
    private fun getAvailableSize(path: String): Long {
        // Free bytes are the block size times the available block count. StatFs throws
        // IllegalArgumentException for a path it cannot stat; that is logged and reported as 0
        // free bytes.
        return try {
            StatFs(path).run { blockSizeLong * availableBlocksLong }
        } catch (e: IllegalArgumentException) {
            FileManagerLog.debugWithTag(TAG, "getAvailableSize e = $e")
            0
        }
    }

    @JvmStatic
    fun getDocumentStack(path: String): DocumentStack {
        val file = Environment.getExternalStorageDirectory()
        val absolutePath = file.getAbsolutePath()
        val rootInfo = RootInfo().apply {
            this.rootId = ROOT_ID
            this.authority = AUTHORITY
            this.documentId = DOCUMENT_ID
            this.availableBytes = getAvailableSize(absolutePath)
            this.derivedMimeTypes = ALL_MIMETYPES

            this.queryArgs = DocumentsContract.QUERY_ARG_MIME_TYPES
            this.flags = DocumentsContract.Root.FLAG_SUPPORTS_SEARCH
        }
        val documentInfo = DocumentInfo().apply {
            this.authority = AUTHORITY
            this.documentId = DOCUMENT_ID
        }

        // A path outside the storage directory, or the storage directory itself, gives a stack
        // that holds only the root document.
        if (path.startsWith(absolutePath)) {
            val startPath = path.replace(absolutePath, "")
            if (startPath.isNotEmpty()) {
                val list = mutableListOf<DocumentInfo>()

                var navPath = ""
                // For example, with storage directory /storage/emulated/0 and path
                // /storage/emulated/0/DCIM/Camera, startPath is /DCIM/Camera and the split gives
                // empty, DCIM and Camera. Empty segments, including those from doubled or trailing
                // separators, are skipped. The stack is then the root document, primary:DCIM and
                // primary:DCIM/Camera.
                val segments = startPath.split(File.separator)
                list.add(documentInfo)
                for (segment in segments) {
                    if (segment.isNotEmpty()) {
                        val info = DocumentInfo().apply {
                            this.authority = AUTHORITY
                            this.displayName = segment
                            this.documentId = DOCUMENT_ID + navPath + segment
                        }
                        // navPath collects the segments seen so far, each followed by a separator,
                        // so the next ID includes its parent folders.
                        navPath += segment + File.separator
                        list.add(info)
                    }
                }

                return DocumentStack(rootInfo, list)
            } else {
                return DocumentStack(rootInfo, documentInfo)
            }
        } else {
            return DocumentStack(rootInfo, documentInfo)
        }
    }

    @JvmStatic
    fun getIntent(path: String): Intent {
        FileManagerLog.debugWithTag(TAG, "path $path")
        val rootUri = DocumentsContract.buildRootUri(AUTHORITY, ROOT_ID)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // NEW_TASK lets this start from a non-activity context, and CLEAR_TASK, which only works
        // together with NEW_TASK, clears the target's existing task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.setDataAndType(rootUri, DocumentsContract.Root.MIME_TYPE_ITEM)
        intent.putExtra(EXTRA_STACK, getDocumentStack(path))
        intent.putExtra(Intent.EXTRA_MIME_TYPES, ALL_MIMETYPES)
        return intent
    }

    @JvmStatic
    private fun isMainlineProject(): Boolean {
        //sdk less then 33 as mainline
        //sdk >= 33 and domestic as com.android.documentsui
        //sdk >= 33 and not domestic as mainline
        val isSdkAtLeast33 = VersionUtils.isSdkAtLeast33()
        val region = PackageUtils.getBuildConfigField("FLAVOR_region")
        // On SDK 33 and above, any region value other than exactly domestic, null included, counts
        // as mainline.
        return !isSdkAtLeast33 || "domestic" != region
    }

    @JvmStatic
    fun startDocumentsUIIntent(context: Context, intent: Intent) {
        val mainlineProject = isMainlineProject()
        try {
            if (mainlineProject) {
                //mainline project
                intent.setPackage(PACKAGE_NAME)
                CollectPrivacyUtils.collectPackageName(PACKAGE_NAME)
            } else {
                //domestic
                intent.setPackage("com.android.documentsui")
                CollectPrivacyUtils.collectPackageName("com.android.documentsui")
            }
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            FileManagerLog.errorWithTag(TAG, e.message)
            // After ActivityNotFoundException the other package is tried. A second failure is only
            // logged, so the caller gets no exception and no activity starts.
            try {
                if (!mainlineProject) {
                    //mainline
                    intent.setPackage(PACKAGE_NAME)
                } else {
                    intent.setPackage("com.android.documentsui")
                }
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                FileManagerLog.errorWithTag(TAG, e.message)
            }
        }
    }
}
