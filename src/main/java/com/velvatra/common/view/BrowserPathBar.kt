/*
 * Shows a breadcrumb bar for a file browser: a root label followed by a horizontally scrollable
 * row of segment buttons for the folders below that root. Callers set a FilePathHelper and
 * listeners, then call setCurrentPath on each navigation. That call either rebuilds the row
 * through showRootPath or compares the new path with the previous one and changes only the
 * trailing segments. The row keeps segment buttons at even child indices with separator arrows
 * between them, and clicks, focus coloring and removal all depend on that layout. After each
 * change to the row, a one-shot global layout listener updates the edge gradients and scrolls the
 * deepest segment into view, while a scroll listener keeps the gradients in step during manual
 * scrolling.
 */
package com.velvatra.common.view

import android.animation.Animator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import color.ColorUtils
import com.velvatra.common.DimenRes
import com.velvatra.common.LayoutResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.dragselection.DropTag
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileImageVHUtils
import com.velvatra.common.utils.FontUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.TextColorUtils
import ui.pathbar.PathBarColors
import app.fileops.path.FilePathHelper
import storage2.StorageLocations
import com.velvatra.common.ColorRes
import java.io.File

/**
 * Inflates its content in init, so every instance carries the path_bar layout. The constructor
 * takes a non-null AttributeSet, which layout inflation supplies.
 */
class BrowserPathBar(
    context: Context,
    attrs: AttributeSet
) : RelativeLayout(context, attrs) {
    /**
     * Container whose start and end margins updateMargins adjusts.
     */
    private var mRootView: View? = null
    /**
     * Label for the storage root. Clicking it selects the root unless the bar is already there.
     */
    private var mRootPathView: TextView? = null
    /**
     * Edge fade hinting at content scrolled off the left side. It shows only when the row
     * overflows and the display config supports it.
     */
    private var mLeftGradientView: ImageView? = null
    /**
     * Edge fade hinting at content still hidden on the right. It follows the same conditions as
     * the left fade.
     */
    private var mRightGradientView: ImageView? = null
    /**
     * Segment row. Button k sits at child 2k and its separator arrow at 2k-1. The first segment
     * after the root has no arrow, so n segments give 2n-1 children.
     */
    private var mPathLayout: LinearLayout? = null
    private var mInflater: LayoutInflater? = null
    private var mScrollView: HorizontalScrollView? = null
    private var mPathSelectListener: PathSelectListener? = null
    private var mPathChangeListener: PathChangeListener? = null
    /**
     * Runs once: it refreshes the gradients and scroll position on the next layout, then
     * unregisters itself. addGlobalLayoutListener must therefore be called again after every
     * change to the row.
     */
    private lateinit var mLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
    /**
     * Zero means no custom gradient color has been set.
     */
    private var GRADIENT_COLOR = 0
    /**
     * Arrow after the root label, visible only while the current path lies below the root.
     */
    private var mRootPathMarkView: ImageView? = null
    private val mDisplayConfig: PathBarColors = PathBarColors.getInstance()
    private var mContext: Context = context
    /**
     * Optional segment renamer set by setSpecailPathProcess. When it is null, convertPaths falls
     * back to mDefaultPathProcess.
     */
    private var mPathProcess: PathProcess? = null
    private var mDefaultPathProcess: PathProcess = DefaultPathProcess()
    private var mPathHelper: FilePathHelper? = null
    /**
     * When true, showRootPath treats the path as storage type 5 and labels the root with the last
     * name of shortcutFolderRootPath.
     */
    private var fromShortcutFolder = false
    /**
     * Path most recently passed to setCurrentPath or resetPath. getClickPath builds click targets
     * from it.
     */
    private var mCurrentPath: String? = null
    /**
     * Root that segments are counted from. Its own name components are never shown as buttons.
     */
    private var mCurrentRootPath: String? = null
    /**
     * Previous path. The next setCurrentPath compares against it to choose between an incremental
     * update and a full rebuild.
     */
    private var mLastPath: String? = null
    /**
     * Pixel sizes for segment buttons and arrows, read once in initView from dimension resources.
     */
    private var mPadding = 0
    private var mMinWidth = 0
    private var mArrowWidth = 0
    private var mArrowMargin = 0
    private var mInPopWindow = false
    /**
     * Gates both root and segment clicks. While it is false, taps are ignored.
     */
    private var mIsPathClickable = true
    private var mLayoutPending = false
    /**
     * Empty means showRootPath falls back to the sdcard root for storage type 5.
     */
    private var shortcutFolderRootPath = ""

    init {
        initView(context)
    }

    /**
     * Finds the child views, wires the click and scroll listeners and reads pixel sizes.
     * mLayoutListener is created before addGlobalLayoutListener runs, so the first layout pass
     * already computes the gradient state.
     */
    private fun initView(context: Context) {
        mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (mInflater == null) {
            return
        }
        mInflater?.inflate(LayoutResIds.path_bar, this)
        mRootView = findViewById(ViewIdResIds.root_view)
        mRootPathView =
            findViewById<View>(ViewIdResIds.root_path) as TextView
        mLeftGradientView = findViewById(ViewIdResIds.path_bar_left_gradient_img)
        mRightGradientView =
            findViewById(ViewIdResIds.path_bar_right_gradient_img)
        mRootPathMarkView = findViewById(ViewIdResIds.root_path_mark)
        mRootPathMarkView?.setImageDrawable(loadDrawable(mDisplayConfig.middleImage))
        setInPopWindow(mInPopWindow)
        mRootPathView?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            getDimension(mDisplayConfig.defaultDimen)
        )
        // The case-insensitive comparison makes a click while already at the root do nothing.
        // Otherwise the listener receives size 0 and the root path.
        mRootPathView?.setOnClickListener(View.OnClickListener { view: View? ->
            if (!mIsPathClickable) return@OnClickListener
            if (!mCurrentRootPath.equals(mCurrentPath, ignoreCase = true)) {
                if (mPathSelectListener != null) {
                    mPathSelectListener?.onPathSelected(0, mCurrentRootPath)
                }
            }
        })
        mPathLayout = findViewById<View>(ViewIdResIds.path_layout) as LinearLayout
        mScrollView =
            findViewById<View>(ViewIdResIds.path_scroll_view) as HorizontalScrollView
        mLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                refreshPathVisibility()
                val observer: ViewTreeObserver? = mPathLayout?.viewTreeObserver
                if (observer != null) {
                    observer.removeOnGlobalLayoutListener(this)
                }
                mLayoutPending = false
            }
        }
        // Keeps the gradients in step with the scroll offset. At scrollX 0 the left fade hides and
        // the right one shows. Elsewhere the right fade stays while content remains to the right.
        // With an 800 px row in a 500 px viewport, scrollX 200 gives 700 < 800 and it shows. At
        // scrollX 300 the sum reaches 800 and it hides.
        mScrollView?.setOnScrollChangeListener { view: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            if (!mDisplayConfig.isSupported) {
                return@setOnScrollChangeListener
            }
            if (scrollX == 0) {
                if (isOverflowing) {
                    setViewVisible(mLeftGradientView, false)
                    setViewVisible(mRightGradientView, true)
                }
                return@setOnScrollChangeListener
            }
            if (isOverflowing) {
                if (scrollX + (mScrollView?.getWidth() ?: 0) < (mPathLayout?.getWidth() ?: 0)) {
                    setViewVisible(mRightGradientView, true)
                } else {
                    setViewVisible(mRightGradientView, false)
                }
            }
            if (isOverflowing) {
                setViewVisible(mLeftGradientView, true)
            }
        }
        // Registered here so the first layout pass sets the initial gradient state.
        addGlobalLayoutListener()
        mPadding = context.resources.getDimensionPixelSize(mDisplayConfig.zeroDimen)
        mMinWidth = context.resources.getDimensionPixelSize(mDisplayConfig.m10Dimen)
        mArrowWidth = context.resources
            .getDimensionPixelSize(DimenRes.dimen_24dp)
        mArrowMargin = context.resources
            .getDimensionPixelSize(DimenRes.dimen_3dp)
        applyDefaultMargins()
    }

    private fun applyDefaultMargins() {
        val defaultMargin: Int = FileImageVHUtils.getCurrentMargin()
        updateMargins(defaultMargin)
    }

    /**
     * Only the start margin follows the argument. Does nothing if the inflated root view was not
     * found.
     */
    fun updateMargins(margins: Int) {
        if (mRootView != null) {
            val params = mRootView!!.layoutParams as RelativeLayout.LayoutParams
            params.marginStart = margins
            // The end margin stays the default one, as on the list rows below the bar.
            params.marginEnd = FileImageVHUtils.getDefaultMargin()
            mRootView!!.layoutParams = params
        }
    }

    /**
     * Runs only when the bar's bounds changed. It stretches both gradient images to the bar's full
     * height.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (!changed) return
        if (mLeftGradientView != null) {
            matchHeight(mLeftGradientView!!)
        }
        if (mRightGradientView != null) {
            matchHeight(mRightGradientView!!)
        }
    }

    /**
     * Assigns new params only when the height differs, because setting layout params requests
     * another layout.
     */
    private fun matchHeight(imageView: ImageView) {
        val params = imageView.layoutParams
        val height = this@BrowserPathBar.height
        if (height != params.height) {
            params.height = height
            imageView.layoutParams = params
        }
    }

    fun resetState() {
    }

    /**
     * Resolves mCurrentRootPath for currentPath, writes its label into the root view and notifies
     * the change listener. Without a helper, or when no root resolves, it only logs and leaves the
     * label unchanged. Returns this for chaining.
     */
    fun showRootPath(currentPath: String): BrowserPathBar {
        LogUtils.debugWithTag("BrowserPathBar", "showRootPath currentPath $currentPath")
        var rootText: String? = null
        if (mPathHelper != null) {
            if (mPathHelper!!.isNavigable()) {
                // Shortcut folders always use storage type 5
                val storageType = if (fromShortcutFolder) 5
                else StorageUtils.getStorageTypeByPath(
                    MyApplication.getAppContext(),
                    currentPath
                )
                // Default root. Any storage type not matched below keeps it.
                mCurrentRootPath = mPathHelper!!.getSdcardRootPath()
                LogUtils.debugWithTag(
                    "BrowserPathBar",
                    "showRootPath currentPath $currentPath storageType $storageType"
                )
                when (storageType) {
                    1 -> {
                        mCurrentRootPath = mPathHelper!!.getSdcardRootPath()
                    }

                    2 -> {
                        mCurrentRootPath = mPathHelper!!.getInternalRootPath()
                    }

                    3 -> {
                        // The loop does not break, so when several volumes are prefixes of the
                        // path, the last one in the list wins.
                        val volumePaths = mPathHelper!!.getStorageVolumes()
                        if (volumePaths != null) {
                            for (i in volumePaths.indices) {
                                if (currentPath.startsWith(volumePaths[i])) {
                                    mCurrentRootPath = volumePaths[i]
                                }
                            }
                        }
                    }

                    4 -> {
                        mCurrentRootPath = mPathHelper!!.getDfmPath()
                    }

                    5 -> {
                        var rootPath: String? = shortcutFolderRootPath
                        // An unset shortcut root falls back to the sdcard root.
                        if (rootPath.isNullOrEmpty()) {
                            rootPath = mPathHelper!!.getSdcardRootPath()
                        }
                        LogUtils.debugWithTag("BrowserPathBar", "rootPath=$rootPath")
                        mCurrentRootPath = rootPath
                    }

                    11 -> {
                        mCurrentRootPath = StorageLocations.sdDirectory
                    }
                }
            } else {
                // Non-navigable helpers supply a fixed root regardless of currentPath.
                mCurrentRootPath = mPathHelper!!.getRootPath()
            }
            LogUtils.debugWithTag(
                "BrowserPathBar",
                "mCurrentRootPath = $mCurrentRootPath currentPath = $currentPath"
            )
            if (mCurrentRootPath != null) {
                // A shortcut folder shows the root's last name component. Known roots show string
                // resources. A DFM root shows the device name when one is available, and any other
                // navigable root is labelled as OTG storage. Non-navigable helpers show the extra
                // root path when set, and the raw root otherwise.
                rootText = if (mPathHelper!!.isNavigable()) {
                    if (fromShortcutFolder) {
                        val rootPathFile = File(mCurrentRootPath.toString())
                        rootPathFile.name
                    } else if (mPathHelper!!.isRootPlaceholder(mCurrentRootPath!!)) {
                        getStringById(StringRes.device_storage)
                    } else if (mPathHelper!!.isSdcardRootPath(mCurrentRootPath!!)) {
                        getStringById(StringRes.string_all_files)
                    } else if (mPathHelper!!.isInternalRootPath(mCurrentRootPath!!)) {
                        getStringById(StringRes.storage_external)
                    } else {
                        if (StorageUtils.isDfmPath(mCurrentRootPath) && mPathHelper!!.getDfmDeviceName() != null) {
                            mPathHelper!!.getDfmDeviceName()
                        } else {
                            getStringById(StringRes.storage_otg)
                        }
                    }
                } else {
                    if (mPathHelper!!.getExtraRootPath() != null) mPathHelper!!.getExtraRootPath() ?: "" else mCurrentRootPath
                }
                LogUtils.debugWithTag("BrowserPathBar", "showRootPath rootText $rootText")
                mRootPathView?.setText(rootText)
                mRootPathView?.tag = DropTag(-1, DropTag.Type.TOOLBAR_MENU)
                setTextColorForRootPathButton()
                mRootPathView?.setTypeface(FontUtils.getTypeface())
                notifyPathChanged()
                // Affects only the scroll container itself; the labels and buttons inside keep
                // their own accessibility settings.
                mScrollView?.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
            } else {
                LogUtils.info("BrowserPathBar", "showRootPath pathHelper null")
            }
        } else {
            LogUtils.info("BrowserPathBar", "showRootPath pathHelper null")
        }
        return this
    }

    /**
     * reset path bar
     * @param currentPath currentPath
     */
    fun resetPath(currentPath: String) {
        // Clears all segments and makes the given path its own root, shown verbatim in the root
        // label. Root, current and last path all become equal. A later setCurrentPath on the same
        // storage therefore takes the incremental branch with this path as its base. An empty path
        // is ignored.
        if (currentPath.isNotEmpty()) {
            removeAllViews()
            mLastPath = currentPath
            mCurrentPath = currentPath
            mCurrentRootPath = currentPath
            mRootPathView?.setText(currentPath)
            setTextColorForRootPathButton()
            mRootPathView?.setTypeface(FontUtils.getTypeface())
            notifyPathChanged()
            addGlobalLayoutListener()
        }
    }

    /**
     * Registers the one-shot mLayoutListener on the segment row's observer. Callers invoke it
     * after any change that may alter the row width.
     */
    private fun addGlobalLayoutListener() {
        if (mPathLayout != null) {
            val observer = mPathLayout?.viewTreeObserver
            if (observer != null) {
                observer.addOnGlobalLayoutListener(mLayoutListener)
            }
        }
    }

    /**
     * A virtual root gets the tertiary label color so it looks disabled. Any other root gets the
     * color from TextColorUtils.
     */
    private fun setTextColorForRootPathButton() {
        LogUtils.debugWithTag(
            "BrowserPathBar",
            "setTextColorForRootPathButton mCurrentRootPath $mCurrentRootPath"
        )
        if (mPathHelper?.isVirtualRoot() == true) {
            LogUtils.debugWithTag("BrowserPathBar", "setTextColorForRootPathButton disable color")
            setDisableTextColorForView(mRootPathView)
        } else {
            TextColorUtils.applyTextColor(mRootPathView)
        }
    }

    fun setPathSelectListener(pathSelectListener: PathSelectListener?): BrowserPathBar {
        mPathSelectListener = pathSelectListener
        return this
    }

    /**
     * Notifies the new listener right away with the current root label, so it starts in sync.
     */
    fun setPathChangeListener(
        listener: PathChangeListener
    ): BrowserPathBar {
        mPathChangeListener = listener
        notifyPathChanged()
        return this
    }

    /**
     * True only when both paths are non-empty and map to the same storage type. An empty or null
     * last path therefore forces the full rebuild in setCurrentPath.
     */
    private fun isSameStorage(path: String?, lastPath: String?): Boolean {
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(lastPath)) {
            return false
        }
        val type1 =
            StorageUtils.getStorageTypeByPath(MyApplication.getAppContext(), path!!)
        val type2 =
            StorageUtils.getStorageTypeByPath(MyApplication.getAppContext(), lastPath!!)
        return type1 == type2
    }

    /**
     * A null root counts as root. A path no longer than the root is a root only when it equals the
     * root, and any longer path is below it. With root /storage/emulated/0, the path
     * /storage/emulated/0/a returns false.
     */
    private fun isRootPath(path: String): Boolean {
        if (mCurrentRootPath == null) {
            return true
        }
        if (!TextUtils.isEmpty(path) && path.length <= mCurrentRootPath!!.length) {
            return path == mCurrentRootPath
        }
        return false
    }

    /**
     * Auto-mirroring flips the arrow drawables in right-to-left layouts.
     */
    private fun loadDrawable(id: Int): Drawable {
        val drawable = resources.getDrawable(id, null)
        drawable.isAutoMirrored = true
        return drawable
    }

    /**
     * A zero color keeps the current gradient backgrounds. Otherwise each side fades from the
     * color at its outer edge to transparent toward the middle. Any failure is only logged.
     */
    fun setGradientColor(c: Int) {
        GRADIENT_COLOR = c
        runCatching {
            if (GRADIENT_COLOR != 0) {
                mLeftGradientView?.background =
                    GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        intArrayOf(GRADIENT_COLOR, Color.TRANSPARENT)
                    )
                mRightGradientView?.background =
                    GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        intArrayOf(Color.TRANSPARENT, GRADIENT_COLOR)
                    )
            }
        }.onFailure { e ->
            LogUtils.errorWithTag("BrowserPathBar", e.message)
        }

    }

    /**
     * Appends one segment: an optional separator arrow, then a button. Empty names add nothing.
     * When needAnim is set, both views start transparent and fade in over 100 ms.
     */
    private fun addPathButton(name: String?, needAnim: Boolean, needSeparator: Boolean) {
        if (TextUtils.isEmpty(name)) {
            return
        }
        // The root is no longer the last element, so it takes the plain black color, or the
        // disabled color under a virtual root.
        if (mPathHelper?.isVirtualRoot() == true) {
            setDisableTextColorForView(mRootPathView)
        } else {
            mRootPathView?.setTextColor(getColor(mDisplayConfig.blackColor))
        }
        // The arrow is created only when a separator is requested. The first segment after the
        // root gets none.
        val arrowBtn = if (needSeparator) ImageView(mContext) else null
        val params = LinearLayout.LayoutParams(
            mArrowWidth,
            mArrowWidth
        )
        params.marginStart = mArrowMargin
        params.gravity = Gravity.CENTER_VERTICAL
        arrowBtn?.setLayoutParams(params)
        arrowBtn?.setImageDrawable(loadDrawable(mDisplayConfig.middleImage))
        arrowBtn?.setEnabled(false)
        val childBtn: Button = Button(mContext, null, 0)
        childBtn.setAllCaps(false)
        childBtn.setTypeface(FontUtils.getTypeface())
        childBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimension(mDisplayConfig.td05Dimen))
        childBtn.setBackgroundColor(getColor(mDisplayConfig.whiteColor))
        childBtn.setBackground(null)
        childBtn.setMinWidth(mMinWidth)
        childBtn.setPadding(mPadding, 0, mPadding, 0)
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        childBtn.setLayoutParams(layoutParams)
        childBtn.setGravity(Gravity.CENTER)
        // The handler looks up the button's index at tap time, so the index stays right after
        // earlier segments are removed.
        childBtn.setOnClickListener(View.OnClickListener { view: View? ->
            onPathButtonClick(
                childBtn,
                view
            )
        })
        childBtn.setText(name)
        if (arrowBtn != null) {
            mPathLayout?.addView(arrowBtn)
        }
        childBtn.tag = DropTag(-1, DropTag.Type.TOOLBAR_MENU)
        mPathLayout?.addView(childBtn)
        if (needAnim) {
            childBtn.alpha = 0f
            arrowBtn?.alpha = 0f
            childBtn.animate().alpha(1.0f).setDuration(100).start()
            arrowBtn?.animate()?.alpha(1.0f)?.setDuration(100)?.start()
        }
    }

    /**
     * Reports the root label text, not the full path.
     */
    private fun notifyPathChanged() {
        if (mPathChangeListener != null) {
            mPathChangeListener!!.onPathChanged(mRootPathView?.text.toString())
        }
    }

    /**
     * A null helper is ignored, so a helper that has been set cannot be cleared through this
     * method.
     */
    fun setPathHelper(pathHelper: FilePathHelper?) {
        if (pathHelper != null) {
            mPathHelper = pathHelper
        }
    }

    /**
     * Switches only between VISIBLE and GONE. An INVISIBLE view is left as it is in both
     * directions.
     */
    private fun setViewVisible(view: ImageView?, show: Boolean) {
        if (view == null) {
            return
        }
        if (show) {
            if (view.visibility == GONE) {
                view.visibility = VISIBLE
            }
        } else if (view.visibility == VISIBLE) {
            view.visibility = GONE
        }
    }

    /**
     * Resources come from the application context, while getStringById uses the view's own
     * context.
     */
    private fun getDimension(resId: Int): Float {
        return MyApplication.getAppContext().resources.getDimension(resId)
    }

    private fun getColor(colorRes: Int): Int {
        return MyApplication.getAppContext().resources.getColor(colorRes, null)
    }

    private fun getStringById(resId: Int): String {
        return mContext.getString(resId)
    }

    /**
     * Resolves the theme's tertiary label color attribute against the view's context.
     */
    private fun setDisableTextColorForView(view: TextView?) {
        if (view == null) {
            return
        }
        val labelTertiaryColor = ColorUtils.getAttrColor(
            view.context,
            ColorRes.couiColorLabelTertiary
        )
        view.setTextColor(labelTertiaryColor)
    }

    /**
     * Highlights the segment at the given index with the TextColorUtils color and reports its text
     * to the change listener. Every other segment button gets the black config color. A negative
     * index restores the root label's color and reports the root text instead. Index k maps to
     * child 2k, so with five children, index 2 targets the last button at child 4.
     */
    private fun setFocusColor(index: Int) {
        LogUtils.debugWithTag("BrowserPathBar", "setFocusColor index= $index")
        if (index < 0) {
            setTextColorForRootPathButton()
            notifyPathChanged()
            return
        }
        val count = mPathLayout?.childCount ?: 0
        var button: Button? = null
        for (i in 0 until count) {
            // Odd children are separator arrows and are skipped.
            if (i % 2 == 0) {
                try {
                    val view: View? = mPathLayout?.getChildAt(i)
                    button = view as? Button
                } catch (e: Exception) {
                    LogUtils.errorWithTag("BrowserPathBar", e.message)
                }
                if (i == index * 2) {
                    if (button != null) {
                        mPathChangeListener?.onPathChanged(button.text.toString())
                        TextColorUtils.applyTextColor(button)
                    }
                } else {
                    button?.setTextColor(getColor(mDisplayConfig.blackColor))
                }
            }
        }
    }

    /**
     * Uses an incremental update when a root is known, the new path is on the same storage type as
     * mLastPath and force is false. Otherwise it does a full rebuild through showRootPath. Empty
     * paths are ignored. mLastPath is updated afterwards, so the next call compares against this
     * path.
     */
    fun setCurrentPath(path: String, force: Boolean = false) {
        if (path.isEmpty()) {
            return
        }
        val s = String.format(
            "setCurrentPath path = %s  CurrentRootPath = %s mLastPath = %s, force %s",
            path, mCurrentRootPath, mLastPath, force
        )
        LogUtils.debugWithTag("BrowserPathBar", s)
        mCurrentPath = path
        if (mCurrentRootPath != null
            && isSameStorage(path, mLastPath)
            && !force
        ) {
            LogUtils.debugWithTag("BrowserPathBar", "setCurrentPath A")
            setCurrentPathWhenRootPathNotNull(path)
        } else {
            LogUtils.debugWithTag("BrowserPathBar", "setCurrentPath B")
            setCurrentPathWhenRootPathNull(path)
        }
        mLastPath = mCurrentPath
        addGlobalLayoutListener()
    }

    /**
     * Removes a faded-out child once its fade finishes, then re-registers the layout listener
     * because the row width changed. The listener is detached from the animator first, so later
     * animations on the same view do not trigger another removal. A cancelled fade leaves the view
     * in the row.
     */
    private class PathButtonRemoveListener(
        private val mAnimator: ViewPropertyAnimator,
        private val mBrowserPathBar: BrowserPathBar,
        private val mChildBtn: View?
    ) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            mAnimator.setListener(null)
            mBrowserPathBar.mPathLayout?.removeView(mChildBtn)
            mBrowserPathBar.addGlobalLayoutListener()
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationRepeat(animation: Animator) {
        }
    }

    /**
     * Child index cur maps to segment cur/2. Any child index from childCount-2 upward is ignored,
     * which covers the last button, so tapping the current folder does nothing. The listener
     * receives index+1 and the path from getClickPath. With three segments (five children),
     * tapping child 2 gives index 1 and size 2.
     */
    private fun onPathButtonClick(childBtn: Button, view: View?) {
        if (!mIsPathClickable) {
            return
        }
        val cur = if (mPathLayout != null) {
            mPathLayout!!.indexOfChild(childBtn)
        } else {
            -1
        }
        if (cur < 0 || mPathLayout == null || cur >= mPathLayout!!.childCount - 2) {
            return
        }
        val index = cur / 2
        if (mPathSelectListener != null) {
            mPathSelectListener!!.onPathSelected(index + 1, getClickPath(index))
        }
    }

    fun getCurrentPath(): String? {
        return mCurrentPath
    }

    /**
     * Dark mode inside a popup uses the night gradient drawables, and every other case uses the
     * regular pair. A later setGradientColor call with a non-zero color replaces these
     * backgrounds.
     */
    fun setInPopWindow(inPopWindow: Boolean) {
        mInPopWindow = inPopWindow
        if (CommonUtils.isDarkMode(mContext) && mInPopWindow) {
            mLeftGradientView?.setBackgroundResource(mDisplayConfig.endGradientNight)
            mRightGradientView?.setBackgroundResource(mDisplayConfig.startGradientNight)
        } else {
            mLeftGradientView?.setBackgroundResource(mDisplayConfig.startGradient)
            mRightGradientView?.setBackgroundResource(mDisplayConfig.endGradient)
        }
    }

    /**
     * Full rebuild: resolves the root through showRootPath, removes every segment without
     * animation, then adds one animated button per name component past the root. Root
     * /storage/emulated/0 splits into three names. For /storage/emulated/0/a/b, startIndex is
     * therefore 3 and buttons a and b are added, a without a separator. If the path does not start
     * with the root, the row stays empty.
     */
    private fun setCurrentPathWhenRootPathNull(path: String) {
        showRootPath(path)
        var paths: Array<String>? = null
        var startIndex = 0
        if (mCurrentRootPath != null && path.startsWith(
                mCurrentRootPath!!
            )
        ) {
            // Leading empty strings from the initial separator are dropped, so indices count real
            // names only.
            paths = path.split(File.separator.toRegex()).dropWhile { it.isEmpty() }.toTypedArray()
            val firstPath = mCurrentRootPath!!.split(File.separator.toRegex())
                .dropWhile { it.isEmpty() }
            startIndex = firstPath.size
            LogUtils.debugWithTag(
                "BrowserPathBar",
                "setCurrentPath B path $path, pathName ${paths.toList()}, currentRootPath $mCurrentRootPath, startIndex $startIndex"
            )
        }
        // With isRemoveAll set, the count only needs to be positive. All children are removed at
        // once, before the new buttons are added.
        removeViewsByEnd(((if (mPathLayout != null) mPathLayout!!.childCount else 0) / 2) + 1, true, false)
        if (paths != null) {
            val convertPaths = convertPaths(path, paths)
            for (i in startIndex until paths.size) {
                val isLast = i == paths.size - 1
                val isFirst = i == startIndex
                LogUtils.debugWithTag(
                    "BrowserPathBar",
                    "setCurrentPathWhenRootPathNull paths" + i + " = " + paths[i] + " " + convertPaths[i] + ", isLast " + isLast + ", isFirst: " + isFirst
                )
                addPathButton(convertPaths[i], true, !isFirst)
            }
        }
        if (isRootPath(path)) {
            mRootPathMarkView?.visibility = INVISIBLE
        } else {
            mRootPathMarkView?.visibility = VISIBLE
        }
        // (childCount - 1) / 2 is the last button's index, so the deepest segment is highlighted.
        // With five children it is 2.
        setFocusColor(((if (mPathLayout != null) mPathLayout!!.childCount else 0) - 1) / 2)
    }

    /**
     * Incremental update against mLastPath. At the root, every segment fades out. Below the root,
     * it finds where the old and new name lists first differ, removes the old segments from that
     * point on and appends the new ones. A path no longer than the root but different from it
     * matches neither branch and leaves the bar unchanged.
     */
    private fun setCurrentPathWhenRootPathNotNull(path: String) {
        if (isRootPath(path)) {
            LogUtils.debugWithTag(
                "BrowserPathBar",
                "setCurrentPath A rootPath " + path + ", mCurrentRootPath " + mCurrentRootPath
            )
            // Fades out all children. The views are removed only when their fades end.
            removeViewsByEnd(((if (mPathLayout != null) mPathLayout!!.childCount else 0) / 2) + 1, true, true)
            notifyPathChanged()
            setTextColorForRootPathButton()
            mRootPathMarkView?.visibility = INVISIBLE
        } else if (path.length > mCurrentRootPath!!.length) {
            if (mPathHelper?.isVirtualRoot() == true) {
                setDisableTextColorForView(mRootPathView)
            } else {
                mRootPathView?.setTextColor(getColor(mDisplayConfig.blackColor))
            }
            val lastNames = mLastPath!!.split(File.separator.toRegex())
                .dropWhile { it.isEmpty() }.toTypedArray()
            val pathNames = path.split(File.separator.toRegex())
                .dropWhile { it.isEmpty() }.toTypedArray()
            // differentIndex becomes the first index where the name lists disagree, or the shorter
            // length when one list is a prefix of the other.
            var differentIndex = kotlin.math.min(lastNames.size, pathNames.size)
            for (i in 0 until differentIndex) {
                if (lastNames[i] != pathNames[i]) {
                    differentIndex = i
                    break
                }
            }
            // Number of name components in the root. A new segment at this index is the first one
            // after the root and gets no separator.
            val firstIndex = mCurrentRootPath?.split(File.separator.toRegex())
                ?.dropWhile { it.isEmpty() }?.size ?: 0
            LogUtils.debugWithTag(
                "BrowserPathBar",
                "setCurrentPath differentIndex = $differentIndex, lastNames size = " + lastNames.size + ", firstIndex $firstIndex"
            )
            val needAddButton = pathNames.size > differentIndex
            // Drops the segments beyond the common prefix. It removes them at once when new
            // buttons follow, so those buttons are appended after the old ones are gone, and with
            // a fade otherwise. With root /storage/emulated/0, going from .../0/a/b to .../0/a/c
            // gives differentIndex 4 and removes one segment at once. Going from .../0/a/b/c to
            // .../0/a fades out two segments.
            removeViewsByEnd(lastNames.size - differentIndex, false, !needAddButton)
            if (needAddButton) {
                val convertPaths = convertPaths(path, pathNames)
                for (i in differentIndex until pathNames.size) {
                    val isFirst = i == differentIndex && differentIndex == firstIndex
                    LogUtils.debugWithTag(
                        "BrowserPathBar",
                        "setCurrentPathWhenRootPathNotNull paths" + i + " = " + pathNames[i] + " " + convertPaths[i] + ", isFirst " + isFirst
                    )
                    addPathButton(convertPaths[i], true, !isFirst)
                }
                setFocusColor(((if (mPathLayout != null) mPathLayout!!.childCount else 0) - 1) / 2)
            } else {
                // The fading segments remain children until their animations end, so the index
                // subtracts them. Going back from a, b, c (five children) to a gives (5 - 1) / 2 -
                // 2 = 0, which highlights a.
                setFocusColor((((if (mPathLayout != null) mPathLayout!!.childCount else 0) - 1) / 2) - (lastNames.size - differentIndex))
            }
            mRootPathMarkView?.visibility = VISIBLE
        }
    }

    /**
     * Rebuilds the path for a segment from mCurrentPath: the root, a separator, then the first
     * index+1 names below the root. Root /storage/emulated/0 with current
     * /storage/emulated/0/a/b/c and index 1 gives /storage/emulated/0/a/b. Returns an empty string
     * when the current path is empty, not below the root, or has too few names. A negative index
     * yields the root plus a separator.
     */
    private fun getClickPath(index: Int): String {
        if (TextUtils.isEmpty(mCurrentPath)) {
            return ""
        }
        if (mCurrentPath!!.startsWith(mCurrentRootPath!!) && mCurrentPath!!.length > mCurrentRootPath!!.length) {
            val newPath = mCurrentPath!!.replace(mCurrentRootPath + File.separator, "")
            val sb = StringBuffer()
            sb.append(mCurrentRootPath)
            sb.append(File.separator)
            val names = newPath.split(File.separator.toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()
            if (index >= names.size) {
                return ""
            }
            if (index >= 0) {
                for (i in 0..index) {
                    sb.append(names[i])
                    if (i != index) {
                        sb.append(File.separator)
                    }
                }
            }
            LogUtils.debugWithTag("BrowserPathBar", "getClickPath = $sb")
            return sb.toString()
        }
        return ""
    }

    /**
     * Called from the one-shot layout listener. Without overflow, both gradients hide. With
     * overflow, the left one shows and the right one hides. The row also scrolls by the width
     * difference so the deepest segment is visible. An 800 px row in a 500 px viewport scrolls by
     * 300, or by -300 in right-to-left layouts. The gradient changes apply only when the display
     * config supports them, but the scroll always happens.
     */
    private fun refreshPathVisibility() {
        LogUtils.debugWithTag("BrowserPathBar", "onPathVisibility isNeedScroll $isOverflowing")
        if (!isOverflowing) {
            if (mDisplayConfig.isSupported) {
                if (mLeftGradientView != null) {
                    setViewVisible(mLeftGradientView, false)
                }
                setViewVisible(mRightGradientView, false)
            }
        } else {
            if (mDisplayConfig.isSupported) {
                if (mLeftGradientView != null) {
                    setViewVisible(mLeftGradientView, true)
                    setViewVisible(mRightGradientView, false)
                }
            }
            if (layoutDirection == LAYOUT_DIRECTION_RTL) {
                val scrollView = mScrollView
                if (scrollView != null) {
                    scrollView.scrollBy(
                        scrollView.width - (mPathLayout?.width ?: 0),
                        0
                    )
                }
            } else {
                val scrollView = mScrollView
                if (scrollView != null) {
                    scrollView.scrollBy(
                        (mPathLayout?.width ?: 0) - (scrollView.width),
                        0
                    )
                }
            }
        }
    }

    /**
     * Maps raw name components to display names through mPathProcess, or through
     * DefaultPathProcess, which keeps them unchanged. The result has the input's length, and
     * callers rely on this when indexing it alongside the raw names.
     */
    private fun convertPaths(path: String, orignialPaths: Array<String>): Array<String> {
        var pathProcess = mPathProcess
        if (pathProcess == null) {
            pathProcess = mDefaultPathProcess
        }
        if (pathProcess != null) {
            return convertSpecailPath(path, orignialPaths, pathProcess)
        }
        return orignialPaths
    }

    /**
     * Each element is rebuilt by position, so a PathProcess sees the whole path and every
     * component when naming any one of them.
     */
    private fun convertSpecailPath(
        path: String,
        originalPaths: Array<String>,
        pathProcess: PathProcess
    ): Array<String> {
        if (pathProcess.needsConversion(path)) {
            LogUtils.debugWithTag(
                "BrowserPathBar",
                "convertSpecailPath process Specail " + originalPaths.toList()
            )
            return originalPaths.mapIndexed { index, s ->
                pathProcess.convertPath(path, originalPaths, index)
            }.toTypedArray()
        } else {
            return originalPaths
        }
    }

    /**
     * Used by showRootPath for storage type 5. It takes effect on the next showRootPath call.
     */
    fun setShortcutFolderRootPath(folderRootPath: String) {
        LogUtils.debugWithTag(
            "BrowserPathBar",
            "updateShortcutFolderRootPath shortcutFolderRootPath=$folderRootPath"
        )
        shortcutFolderRootPath = folderRootPath
    }

    /**
     * Switches showRootPath to storage type 5 and folder-name labels, starting with its next call.
     */
    fun setIsFromShortcutFolder(isFromShortcutFolder: Boolean) {
        LogUtils.debugWithTag(
            "BrowserPathBar",
            "updateShortcutFolderRootPath isFromShortcutFolder=$isFromShortcutFolder"
        )
        fromShortcutFolder = isFromShortcutFolder
    }

    /**
     * True when the segment row is wider than its scroll viewport.
     */
    private val isOverflowing: Boolean
        get() = mPathLayout != null && mScrollView != null && mPathLayout!!.width > mScrollView!!.width

    fun setSpecailPathProcess(pathProcess: PathProcess) {
        mPathProcess = pathProcess
    }

    /**
     * Clears only the segment row. The inflated root label, gradients and mark stay in place.
     */
    override fun removeAllViews() {
        if (mPathLayout != null) {
            mPathLayout!!.removeAllViews()
        }
        addGlobalLayoutListener()
    }

    /**
     * Removes the last end segments, counting two children per segment. Without isRemoveAll it
     * removes min(end * 2, childCount) children. The cap covers the first segment, which has no
     * arrow: removing two segments from three children removes all three. With isRemoveAll every
     * child goes. With needAnim the views fade first and PathButtonRemoveListener removes them
     * afterwards. Otherwise they are removed at once.
     */
    private fun removeViewsByEnd(end: Int, isRemoveAll: Boolean, needAnim: Boolean) {
        if (end <= 0) {
            return
        }
        val childCount = if (mPathLayout != null) mPathLayout!!.childCount else 0
        // A lone child with end 1 is the single first segment, which has no arrow.
        val remaindSize =
            if (((childCount == 1) && (end == 1))) 1
            else if (!isRemoveAll) minOf(end * 2, childCount) else childCount
        LogUtils.debugWithTag(
            "BrowserPathBar",
            "removeViewByEnd count = $childCount, size = $end, removeCount $remaindSize, needAnim=$needAnim"
        )
        if (childCount < remaindSize) {
            return
        }
        if (needAnim) {
            for (i in childCount - remaindSize until childCount) {
                try {
                    val childBtn: View? = mPathLayout?.getChildAt(i)
                    val animator = childBtn?.animate()
                    if (animator != null) {
                        animator.alpha(0.0f).setDuration(100).setListener(
                            PathButtonRemoveListener(
                                animator,
                                this,
                                childBtn
                            )
                        ).start()
                    }
                } catch (e: Exception) {
                    LogUtils.errorWithTag("BrowserPathBar", e.message)
                }
            }
        } else {
            try {
                mPathLayout?.removeViews(childCount - remaindSize, remaindSize)
            } catch(e: Exception) {
                LogUtils.errorWithTag("BrowserPathBar", e.message)
            }
        }
    }

    /**
     * Receives the text of the label or segment now in focus, not a full path.
     */
    interface PathChangeListener {
        fun onPathChanged(path: String)
    }

    /**
     * size is 0 for the root and the segment index plus one otherwise, which is the number of
     * segments in the selected path below the root.
     */
    interface PathSelectListener {
        fun onPathSelected(size: Int, path: String?)
    }

    /**
     * needsConversion is checked once per path. convertPath is then called once for each position.
     */
    interface PathProcess {
        fun convertPath(wholePath: String, newPaths: Array<String>, position: Int): String

        fun needsConversion(wholePath: String): Boolean
    }

    /**
     * Never converts, so segment names appear exactly as split from the path.
     */
    class DefaultPathProcess : PathProcess {

        override fun convertPath(
            wholePath: String,
            separateList: Array<String>,
            position: Int
        ): String {
            return separateList[position]
        }

        override fun needsConversion(wholePath: String): Boolean {
            return false
        }
    }
}
