/*
 * Shows a guide panel that either hands the button click to a host-supplied listener or opens the
 * system documents UI at the root of the storage volume holding the current path. The host sets
 * the path with setCurrentPath and picks a mode with setEnableAccess, which rewrites the
 * description, the button text and the click handler. Both modes can end in openDocumentsUi, which
 * does nothing until a path has been set. updateVisibility shows or hides the panel and drives the
 * icon animation, while onMeasure hides or scales the icon to fit the available height.
 */
package app.guide

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.velvatra.common.DimenRes
import com.velvatra.common.LayoutResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.EmptyViewLayoutHelper
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.VersionUtils
import com.velvatra.common.utils.AndroidCompatUtils
import com.oplus.anim.EffectiveAnimationView
import com.oplus.filemanager.interfaze.privacy.CollectPrivacyUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.coui.appcompat.textviewcompatutil.COUITextViewCompatUtil
import java.io.File

class GuideDocumentsUIView(context: Context) : ConstraintLayout(context) {
    private var rootView: View? = null
    private var guideIcon: EffectiveAnimationView? = null
    private var guideTitle: TextView? = null
    private var guideDes: TextView? = null
    private var guideBtn: TextView? = null
    private var tipsView: TextView? = null
    private var currentPath: String? = null
    /**
     * Only the guide button in the enableAccess mode calls this; while it is null that click does
     * nothing.
     */
    var openAndroidDataViewListener: View.OnClickListener? = null
    /**
     * Records the last value passed to updateVisibility; it starts at GONE and only
     * updateVisibility changes it.
     */
    var guideDocumentsUIVisibility = View.GONE
        private set

    companion object {
        private const val TAG = "GuideDocumentsUIView"
    }

    init {
        initViews(context)
    }

    /**
     * Counts a missing view as zero height so onMeasure can sum children that failed to bind.
     */
    fun measuredHeightOf(view: View?): Int {
        return view?.measuredHeight ?: 0
    }

    fun initViews(context: Context) {
        // With a non-null root, inflate attaches the layout as a child and returns the root
        // itself, so rootView is this view and the lookups search the inflated children.
        rootView = LayoutInflater.from(context).inflate(LayoutResIds.guide_document_ui_layout, this)
        rootView?.let {
            guideIcon = it.findViewById(ViewIdResIds.guide_icon)
            guideTitle = it.findViewById(ViewIdResIds.guide_title)
            guideDes = it.findViewById(ViewIdResIds.guide_des)
            guideBtn = it.findViewById(ViewIdResIds.guide_btn)
            tipsView = it.findViewById(ViewIdResIds.go_documents_ui_tips_tv)
            COUITextViewCompatUtil.setPressRippleDrawable(guideBtn)
        }
    }

    /**
     * True below SDK 33, or on any SDK when the build region is not "domestic"; for example SDK 34
     * with another region gives true, and only SDK 33 or later in the domestic region gives false.
     */
    fun useGoogleDocsUi(): Boolean {
        return !VersionUtils.isSdkAtLeast33() || "domestic" != MyApplication.getBuildRegion()
    }

    fun openDocumentsUi() {
        (context as? BaseVMActivity)?.let { activity ->
            activity.launch(Dispatchers.Main) {
                /*
                     * 开启 SAF 时，根据当前目录所在的存储卷确定要打开的根目录
                     */
                val curPath = currentPath ?: return@launch
                // A failed cast leaves storageManager null, so volume is null and nothing is
                // launched.
                val storageManager =
                    MyApplication.getAppContext().getSystemService(Context.STORAGE_SERVICE) as? StorageManager
                // The volume lookup runs on the IO dispatcher, and the coroutine resumes on Main
                // to start the activity; a path on no known volume yields null and the method ends
                // silently.
                val volume = withContext(Dispatchers.IO) {
                    storageManager?.getStorageVolume(File(curPath))
                }
                if (volume != null) {
                    // Emulated shared storage uses the root id "primary", while other volumes use
                    // their uuid as the root id of the external storage provider.
                    val uri = DocumentsContract.buildRootUri(
                        "com.android.externalstorage.documents",
                        if (volume.isEmulated) "primary" else volume.uuid
                    )
                    val intent = Intent(Intent.ACTION_VIEW)
                    val useGoogleDocsUi = useGoogleDocsUi()
                    // The chosen package is reported to the privacy collector before launch; the
                    // fallback package below is not reported.
                    if (useGoogleDocsUi) {
                        intent.setPackage("com.google.android.documentsui")
                        CollectPrivacyUtils.collectPackageName("com.google.android.documentsui")
                    } else {
                        intent.setPackage("com.android.documentsui")
                        CollectPrivacyUtils.collectPackageName("com.android.documentsui")
                    }
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.setDataAndType(uri, DocumentsContract.Root.MIME_TYPE_ITEM)
                    intent.putExtra("android.provider.extra.SHOW_ADVANCED", true)
                    try {
                        context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        LogUtils.e(TAG, e.message)
                        if (!useGoogleDocsUi) {
                            intent.setPackage("com.google.android.documentsui")
                        } else {
                            intent.setPackage("com.android.documentsui")
                        }
                        try {
                            context.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            LogUtils.e(TAG, e.message)
                        }
                    }
                }
            }
        }
    }

    /**
     * A tipsTopMargin of -1 leaves the margin unchanged, and any other value is applied only when
     * the parent gives CoordinatorLayout or RelativeLayout params.
     */
    fun updateVisibility(visibility: Int, tipsTopMargin: Int = -1) {
        guideDocumentsUIVisibility = visibility
        rootView?.visibility = visibility
        if (tipsTopMargin != -1) {
            val layoutParams = rootView?.layoutParams
            if (layoutParams is CoordinatorLayout.LayoutParams) {
                layoutParams.topMargin = tipsTopMargin
            } else if (layoutParams is RelativeLayout.LayoutParams) {
                layoutParams.topMargin = tipsTopMargin
            }
        }
        // The animation file is chosen again on every call, so the icon follows the current dark
        // mode setting.
        if (CommonUtils.isDarkMode(context)) {
            guideIcon?.setAnimation("empty_file_night.json")
        } else {
            guideIcon?.setAnimation("empty_file.json")
        }
        guideIcon?.let {
            // Only VISIBLE takes the first branch; INVISIBLE and GONE both take the second.
            if (visibility == View.VISIBLE) {
                it.y()
            } else {
                if (it.s()) {
                    it.l()
                }
                it.A()
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Clears the icon animation before the superclass detaches the view.
        guideIcon?.let { AndroidCompatUtils.clearAnimation(it) }
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val specSize = MeasureSpec.getSize(heightMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        // The content height is the sum of the four children plus 8dp; for example heights of 40,
        // 36, 120 and 24 plus 8 give 228, which the helper compares with the height spec size.
        val viewHeight = measuredHeightOf(guideDes) + measuredHeightOf(guideBtn) +
                measuredHeightOf(guideIcon) + measuredHeightOf(guideTitle) +
                resources.getDimension(DimenRes.dimen_8dp).toInt()
        guideIcon?.visibility = EmptyViewLayoutHelper.getEmptyViewVisibility(context, specSize, viewHeight)
        EmptyViewLayoutHelper.scaleEmptyContentImage(guideIcon, widthSize, specSize)
    }

    /**
     * The true mode shows the tips link and routes the button to the host listener; the false mode
     * hides the tips and routes the button straight to openDocumentsUi.
     */
    fun setEnableAccess(enableAccess: Boolean) {
        if (enableAccess) {
            tipsView?.let {
                // The clickable span calls openDocumentsUi, and the LinkMovementMethod set below
                // is what lets the TextView deliver span clicks.
                it.text = AndroidDataHelper.buildClickableText(
                    context,
                    StringRes.open_android_data_documents_tips_1,
                    StringRes.go_now
                )
                {
                    openDocumentsUi()
                }
                it.movementMethod = LinkMovementMethod.getInstance()
                it.visibility = View.VISIBLE
            }
            guideDes?.text =
                MyApplication.getAppContext().resources.getString(StringRes.open_android_data_des)
            guideBtn?.text =
                MyApplication.getAppContext().resources.getString(StringRes.open_android_data)
            guideBtn?.setOnClickListener {
                openAndroidDataViewListener?.onClick(it)
            }
        } else {
            tipsView?.visibility = View.GONE
            guideDes?.text =
                MyApplication.getAppContext().resources.getString(StringRes.not_accessible_info)
            guideBtn?.text =
                MyApplication.getAppContext().resources.getString(StringRes.btn_view)
            guideBtn?.setOnClickListener {
                openDocumentsUi()
            }
        }
    }

    /**
     * Must be called before openDocumentsUi can do anything, since a null path ends that coroutine
     * at once.
     */
    fun setCurrentPath(currentPath: String) {
        LogUtils.d(TAG, "setCurrentPath = $currentPath")
        this.currentPath = currentPath
    }

}
