/*
 * Drives reinstalling the documents reader through a system removable-app service. Its label and
 * icon are read from a provider, a confirm dialog shows them, and restoreApp then starts and
 * connects to the service off the main thread. Only when the connection reports open and the
 * package is still missing does internalInstallApp ask the service to restore the package; a
 * loading dialog stays up until the restore callback dismisses it and hands the result to the
 * caller's InstallResultCallback. Icons arrive as encoded image bytes and are decoded into
 * drawables for the dialog.
 */
package evsatix

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.coui.appcompat.imageview.COUIRoundImageView
import com.velvatra.common.LayoutResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.evsatix.EvsaTixController
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.PackageUtils
import dialog.AlertDialogBuilder
import dialog.ProgressDialogCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * 可移除应用管理器
 */
class EvsaTixManager(private val activity: ComponentActivity) {

    /**
     * Both helpers are built from the application context; the activity is used only for its
     * lifecycle scope in restoreApp.
     */
    private var controller = EvsaTixController(MyApplication.getContext())
    private var providerController = ProviderController(MyApplication.getContext())

    /**
     * Method: queryDocumentsReaderApp
     * Description: 查询文档阅读器信息
     *
     * @return 可移除应用信息
     */
    fun queryDocumentsReaderApp(): EvsaTixInfo? {
        // Runs a provider query on the calling thread and returns null when no row has this
        // package name or the query gives no cursor.
        return providerController.queryAppInfo("andes.oplus.documentsreader")
    }

    /**
     * Method: createInstallFailureDialog
     * Description: 创建安装失败弹窗
     *
     * @param context context
     * @param installCallback 安装回调
     * @return AlertDialog 弹窗
     */
    fun createInstallFailureDialog(
        context: Context,
        installCallback: InstallResultCallback
    ): AlertDialog {
        return AlertDialogBuilder(context)
            .setTitle(StringRes.install_failed)
            .setPositiveButton(StringRes.reinstall) { _, _ ->
                FileManagerLog.debugWithTag(
                    "EvsaTixManager",
                    "createInstallFailureDialog -> PositiveButton"
                )
                // The retry builds a fresh EvsaTixInfo holding only the package name, because
                // restoring reads nothing but packageName.
                restoreApp(context, EvsaTixInfo("andes.oplus.documentsreader"), installCallback)
            }
            .setNegativeButton(StringRes.alert_dialog_cancel, null)
            .create()
    }

    /**
     * Method: createInstallConfirmDialog
     * Description: 创建安装确认弹窗
     *
     * @param context context
     * @param evsaTixInfo 可移除应用信息
     * @param callBack 确认回调
     * @return AlertDialog 弹窗
     */
    @Suppress("InflateParams")
    fun createInstallConfirmDialog(
        context: Context,
        evsaTixInfo: EvsaTixInfo,
        callBack: (Boolean) -> Unit
    ): AlertDialog {
        // A null parent is passed because the view is handed to the dialog through setView below.
        val inflate = LayoutInflater.from(context).inflate(LayoutResIds.removable_confirm_dialog_layout, null)
        bindAppIcon(inflate, evsaTixInfo)
        // The install title template takes the localized documents app name as its format
        // argument.
        val title = String.format(
            Locale.getDefault(),
            context.getString(StringRes.install_dialog_title),
            context.getString(StringRes.string_documents)
        )
        // Unlike createInstallFailureDialog, which only creates its dialog, this one is already
        // shown when returned; because it is not cancelable, it cannot be dismissed by back or by
        // an outside tap without going through a button and callBack.
        return AlertDialogBuilder(context)
            .setTitle(title)
            .setMessage(StringRes.install_dialog_content)
            .setView(inflate)
            .setCancelable(false)
            .setPositiveButton(StringRes.install_string) { _, _ -> callBack.invoke(true) }
            .setNegativeButton(StringRes.alert_dialog_cancel) { _, _ ->
                callBack.invoke(false)
            }.show()
    }

    /**
     * Method: bindAppIcon
     * Description: 绑定应用图标
     *
     * @param root 根视图
     * @param evsaTixInfo 可移除应用信息
     */
    private fun bindAppIcon(root: View, evsaTixInfo: EvsaTixInfo) {
        val iconImageView = root.findViewById<COUIRoundImageView>(ViewIdResIds.removable_app_icon)
        // With no icon bytes, the image view keeps whatever the layout gives it.
        evsaTixInfo.icon?.let { iconBytes ->
            iconImageView.setImageDrawable(iconBytes.createIconDrawable(root.context))
        }
    }

    /**
     * Method: internalInstallApp
     * Description: app内安装
     *
     * @param context context
     * @param evsaTixInfo 可移除应用信息
     * @param installCallback 安装回调
     */
    private fun internalInstallApp(
        context: Context,
        evsaTixInfo: EvsaTixInfo,
        installCallback: InstallResultCallback
    ) {
        // The loader is shown before restore starts and is dismissed only inside the restore
        // callback, so it stays up until the service reports.
        val loadingDialog = createLoadingDialog(context)
        controller.restore(evsaTixInfo.packageName) { success ->
            FileManagerLog.debugWithTag(
                "EvsaTixManager",
                "internalInstallApp -> restore result is $success"
            )
            loadingDialog.dismiss()
            installCallback.onResult(success)
        }
    }

    /**
     * Method: restoreApp
     * Description: 应用还原
     *
     * @param context context
     * @param evsaTixInfo 可移除应用信息
     * @param installCallback 安装回调
     */
    fun restoreApp(
        context: Context,
        evsaTixInfo: EvsaTixInfo,
        installCallback: InstallResultCallback
    ) {
        // The launch is tied to the activity's lifecycle scope and runs on Dispatchers.Default.
        activity.lifecycleScope.launch(Dispatchers.Default) {
            // The service is initialised before connecting, and the restore is requested only from
            // the connection's onOpen.
            controller.initService()
            controller.connectService(object : AppOpenListener {
                override fun onOpen() {
                    val installed = isDocumentsReaderInstalled(context)
                    FileManagerLog.debugWithTag(
                        "EvsaTixManager",
                        "restoreApp -> onOpen installed = $installed"
                    )
                    // If the package is already installed when the connection opens, nothing is
                    // restored and installCallback is not called.
                    if (!installed) {
                        internalInstallApp(context, evsaTixInfo, installCallback)
                    }
                }

                override fun onClose() {
                    FileManagerLog.debugWithTag("EvsaTixManager", "restoreApp -> onClose")
                }
            })
        }
    }

    /**
     * Method: createLoadingDialog
     * Description: 创建安装进度对话框
     *
     * @param context context
     * @return 进度对话框
     */
    private fun createLoadingDialog(context: Context): AlertDialog {
        // Outside touches are turned off so the loader stays until restore reports back.
        val installLoadingDialog =
            ProgressDialogCompat(context, context.getString(StringRes.install_loading)).show()
        installLoadingDialog.setCanceledOnTouchOutside(false)
        return installLoadingDialog
    }

    /** 将图标字节数据解码为位图 */
    fun ByteArray.decodeBitmap(): Bitmap {
        // Decodes the whole array, from offset 0 through size bytes.
        return BitmapFactory.decodeByteArray(this, 0, size)
    }

    /** 将图标字节数据转换为 Drawable */
    fun ByteArray.createIconDrawable(context: Context): Drawable {
        return BitmapDrawable(context.resources, decodeBitmap())
    }

    companion object {
        /**
         * Checks the fixed documents reader package; restoreApp uses it to skip restoring an app
         * that is already present.
         */
        fun isDocumentsReaderInstalled(context: Context): Boolean {
            return PackageUtils.isPackageInstalled(context, "andes.oplus.documentsreader")
        }
    }
}
