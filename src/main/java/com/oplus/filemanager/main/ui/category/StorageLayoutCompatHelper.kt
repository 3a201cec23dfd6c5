/*
 * Arranges a row of storage cards inside one ConstraintLayout by cloning its current constraints,
 * changing the visibility, end links, margins and widths of the affected cards, then applying the
 * set under a delayed transition. Callers first register the container and card views through the
 * setters, which keep only weak references, so each relayout call returns without effect once the
 * container has been collected. submitList and measureStorageItems turn a list of StorageUiState
 * values into these relayout calls. The private helpers rechain the cards when the cloud disk or
 * private safe changes, and they resize the phone and cloud cards on narrow screens. When a call
 * asks for scrolling, the start of the transition drives an animated scroll of the registered
 * HorizontalScrollView, and the ready flags, hasFileItems and the OTG and SD card visibility
 * together decide whether text uses the small-card style.
 */
package com.oplus.filemanager.main.ui.category

import android.animation.ValueAnimator
import android.content.res.Resources
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.utils.DensityUtils
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.main.ui.uistate.StorageUiState
import java.lang.ref.WeakReference
import kotlin.math.max
import resources2.IdResources.cloud_belrafen_storage
import resources2.IdResources.dfm_anchor_view
import resources2.IdResources.dfm_storage
import resources2.IdResources.otg_storage
import resources2.IdResources.phone_storage
import resources2.IdResources.private_safe
import resources2.IdResources.remote_device
import resources2.IdResources.sd_card_storage
import ui.transition.ItemEnterTransition
import ui.transition.SlideTransition

/**
 * Keeps no layout of its own: every method reads the container's live constraints through a fresh
 * ConstraintSet clone, so the order of relayout calls matters, because each one sees the
 * visibilities left by the previous one.
 */
class StorageLayoutCompatHelper {
    /**
     * All views are held weakly, so the helper never keeps a detached layout alive. Every relayout
     * method starts by resolving this reference and returns early when it is null.
     */
    private var containerLayout: WeakReference<ConstraintLayout>? = null
    private var phoneStorageLayout: WeakReference<ConstraintLayout>? = null
    private var cloudDiskLayout: WeakReference<ConstraintLayout>? = null
    private var privateSafeLayout: WeakReference<ConstraintLayout>? = null
    private var otgLayout: WeakReference<ConstraintLayout>? = null
    private var sdCardLayout: WeakReference<ConstraintLayout>? = null
    private var dfmLayout: WeakReference<ConstraintLayout>? = null
    /**
     * Unlike the other cards, this one is a RelativeLayout; only its own visibility and right edge
     * are read, and its constraints are changed through the remote_device id.
     */
    private var remoteDeviceLayout: WeakReference<RelativeLayout>? = null
    /**
     * Target of animateScrollTo; when it is not set, scroll animations run but move nothing, and
     * adjustCloudDiskWeight skips the fixed pixel widths.
     */
    private var scrollView: WeakReference<HorizontalScrollView>? = null

    /**
     * Compared against the OTG, SD card and cloud constants when one of those cards is hidden,
     * which decides whether the phone card is reset to wrap its content.
     */
    private var storageType: Int = STORAGE_TYPE_PHONE
    /**
     * storageReady and panelReady are plain flags set from outside; isSmallCard needs both to be
     * true.
     */
    private var storageReady: Boolean = false
    private var panelReady: Boolean = false
    /**
     * Written only by measureStorageItems from the remote device list; a non-empty list turns off
     * the small-card style.
     */
    private var hasFileItems: Boolean = false
    /**
     * Remembered so that a phone layout registered later through initPhoneStorageLayout gets the
     * same end margin that relayoutPhoneStorage last chose.
     */
    private var showPhoneMargin: Boolean = true

    /**
     * Reads the cloud card's visibility before anything is changed, then sets the private safe's
     * new visibility before resetPrivateSafe runs, so the rechaining sees the target state. The
     * transition is built with isLast true, so it is always a SlideTransition, and the scroll
     * target is the card's right edge as measured before the new constraints apply.
     */
    fun relayoutPrivateSafeLayout(isShow: Boolean, isScroll: Boolean) {
        FileManagerLog.debugWithTag(TAG, "reLayoutPrivateSafeLayout isShow: $isShow isScroll: $isScroll")
        val container = containerLayout?.get() ?: return
        val constraintSet = ConstraintSet().also { it.clone(container) }

        val isCloudDiskShow = constraintSet.getVisibility(cloud_belrafen_storage) == View.VISIBLE
        constraintSet.setVisibility(private_safe, if (isShow) View.VISIBLE else View.GONE)
        resetPrivateSafe(isCloudDiskShow, constraintSet)

        TransitionManager.beginDelayedTransition(container, createTransition(true, isScroll, privateSafeLayout?.get()?.right, isShow))
        constraintSet.applyTo(container)
    }

    /**
     * Shows or hides the SD card and links its end either to the parent (isLast, 16dp) or to the
     * start of the cloud card. The OTG card's end margin follows isLast too: 0 when the SD card
     * sits after it, 16dp when it is last.
     */
    fun relayoutSdCardLayout(isLast: Boolean, isShow: Boolean, isScroll: Boolean = false) {
        FileManagerLog.debugWithTag(TAG, "reLayoutSdCardLayout -> isLast = $isLast ; isShow = $isShow ; isScroll = $isScroll")
        val container = containerLayout?.get() ?: return
        val constraintSet = ConstraintSet().also { it.clone(container) }
        constraintSet.setVisibility(sd_card_storage, if (isShow) View.VISIBLE else View.GONE)
        if (!isLast) {
            constraintSet.setMargin(otg_storage, ConstraintSet.END, 0)
        } else {
            constraintSet.setMargin(otg_storage, ConstraintSet.END, dpToPx(16))
        }
        // When the SD card is hidden while storageType names the SD card, the phone card goes back
        // to wrapping its content.
        if (!isShow && storageType == STORAGE_TYPE_SD_CARD) {
            constraintSet.constrainWidth(phone_storage, ConstraintSet.WRAP_CONTENT)
            constraintSet.constrainWidth(sd_card_storage, 0)
        }
        if (isLast) {
            constraintSet.connect(sd_card_storage, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, dpToPx(16))
        } else {
            constraintSet.connect(sd_card_storage, ConstraintSet.END, cloud_belrafen_storage, ConstraintSet.START, dpToPx(0))
        }
        TransitionManager.beginDelayedTransition(container, createTransition(isLast, isScroll, sdCardLayout?.get()?.right, isShow))
        constraintSet.applyTo(container)
    }

    /**
     * With showPhone true the phone card spans to the parent's end with a 16dp margin. Otherwise
     * it chains into the OTG card with no margin, and the phone and cloud weights are recomputed
     * for the cards now sharing the row.
     */
    fun relayoutPhoneStorage(showPhone: Boolean) {
        showPhoneMargin = showPhone
        val container = containerLayout?.get() ?: return
        val constraintSet = ConstraintSet().also { it.clone(container) }
        if (showPhone) {
            constraintSet.connect(phone_storage, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, dpToPx(16))
        } else {
            constraintSet.connect(phone_storage, ConstraintSet.END, otg_storage, ConstraintSet.START, dpToPx(0))
            adjustCloudDiskWeight(constraintSet)
        }
        // The margin is also written straight onto the phone view's layout params, matching the
        // 16dp or 0 used in the constraint above.
        phoneStorageLayout?.get()?.let { view ->
            val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.marginEnd = if (showPhoneMargin) dpToPx(16) else dpToPx(0)
            view.layoutParams = layoutParams
        }
        // Uses the default transition, so no scroll listener is attached here.
        TransitionManager.beginDelayedTransition(container)
        constraintSet.applyTo(container)
    }

    /**
     * The cloud card's visibility is set first so that resetOtgAndSdCard, and the weight pass it
     * calls, see the new state. The OTG end margin comes from the live OTG view rather than the
     * constraint set: it is 0 only when OTG is visible and the cloud card is being shown,
     * otherwise 16dp.
     */
    fun relayoutCloudDiskLayout(isShow: Boolean, isScroll: Boolean = false) {
        FileManagerLog.debugWithTag(TAG, "reLayoutCloudDiskLayout -> isShow = $isShow ; isScroll = $isScroll")
        val container = containerLayout?.get() ?: return
        val constraintSet = ConstraintSet().also { it.clone(container) }
        constraintSet.setVisibility(cloud_belrafen_storage, if (isShow) View.VISIBLE else View.GONE)
        val otgLayoutShow = otgLayout?.get()?.visibility == View.VISIBLE
        FileManagerLog.debugWithTag(TAG, "reLayoutCloudDiskLayout -> $otgLayoutShow ; $isShow")
        // When the cloud card is hidden while storageType names the cloud, the phone card goes
        // back to wrapping its content.
        if (!isShow && storageType == STORAGE_TYPE_CLOUD) {
            constraintSet.constrainWidth(phone_storage, ConstraintSet.WRAP_CONTENT)
            constraintSet.constrainWidth(otg_storage, 0)
        }
        if (otgLayout?.get()?.visibility == View.VISIBLE && isShow) {
            constraintSet.setMargin(otg_storage, ConstraintSet.END, 0)
        } else {
            constraintSet.setMargin(otg_storage, ConstraintSet.END, dpToPx(16))
        }
        resetOtgAndSdCard(isShow, constraintSet)
        TransitionManager.beginDelayedTransition(container, createTransition(true, isScroll, cloudDiskLayout?.get()?.right, isShow))
        constraintSet.applyTo(container)
    }

    /**
     * The OTG card's end margin is 0 only when the SD card is not visible in the cloned set and
     * OTG is not last; in every other case it is 16dp. Its end then links to the parent (isLast)
     * or to the SD card's start.
     */
    fun relayoutOtgLayout(isLast: Boolean, isShow: Boolean, isScroll: Boolean = false) {
        val container = containerLayout?.get() ?: return
        FileManagerLog.debugWithTag(TAG, "reLayoutOtgLayout -> isLast = $isLast ; isShow = $isShow ; isScroll = $isScroll")
        val constraintSet = ConstraintSet().also { it.clone(container) }
        constraintSet.setVisibility(otg_storage, if (isShow) View.VISIBLE else View.GONE)
        FileManagerLog.debugWithTag(TAG, "reLayoutOtgLayout -> " + (constraintSet.getVisibility(sd_card_storage) != View.VISIBLE))
        if (constraintSet.getVisibility(sd_card_storage) != View.VISIBLE && !isLast) {
            constraintSet.setMargin(otg_storage, ConstraintSet.END, 0)
        } else {
            constraintSet.setMargin(otg_storage, ConstraintSet.END, dpToPx(16))
        }
        // When the OTG card is hidden while storageType names OTG, the phone card goes back to
        // wrapping its content.
        if (!isShow && storageType == STORAGE_TYPE_OTG) {
            constraintSet.constrainWidth(phone_storage, ConstraintSet.WRAP_CONTENT)
            constraintSet.constrainWidth(otg_storage, 0)
        }
        if (isLast) {
            constraintSet.connect(otg_storage, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, dpToPx(16))
        } else {
            constraintSet.connect(otg_storage, ConstraintSet.END, sd_card_storage, ConstraintSet.START, dpToPx(0))
        }
        TransitionManager.beginDelayedTransition(container, createTransition(isLast, isScroll, otgLayout?.get()?.right, isShow))
        constraintSet.applyTo(container)
    }

    /**
     * The dfm card and dfm_anchor_view always share one visibility. When last, the dfm card takes
     * a 16dp end margin and links to the parent; otherwise it has no margin and chains into the
     * remote device card.
     */
    fun relayoutDfmLayout(isLast: Boolean, isShow: Boolean, isScroll: Boolean) {
        FileManagerLog.debugWithTag(TAG, "relayoutDFMLayout -> isLast:$isLast isShow = $isShow ; isScroll = $isScroll")
        val container = containerLayout?.get() ?: return
        val constraintSet = ConstraintSet().also { it.clone(container) }
        constraintSet.setVisibility(dfm_storage, if (isShow) View.VISIBLE else View.GONE)
        constraintSet.setVisibility(dfm_anchor_view, if (isShow) View.VISIBLE else View.GONE)
        if (isLast) {
            constraintSet.setMargin(dfm_storage, ConstraintSet.END, dpToPx(16))
        } else {
            constraintSet.setMargin(dfm_storage, ConstraintSet.END, 0)
        }
        if (isLast) {
            constraintSet.connect(dfm_storage, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, dpToPx(16))
        } else {
            constraintSet.connect(dfm_storage, ConstraintSet.END, remote_device, ConstraintSet.START, dpToPx(0))
        }
        TransitionManager.beginDelayedTransition(container, createTransition(isLast, isScroll, dfmLayout?.get()?.right, isShow))
        constraintSet.applyTo(container)
    }

    /**
     * Compares the view's current visibility with the requested one before touching constraints; a
     * missing view counts as not visible. The transition is built with isLast false, so it is
     * always an ItemEnterTransition whatever isLast says.
     */
    fun relayoutRemoteDeviceLayout(isLast: Boolean, isShow: Boolean, isScroll: Boolean) {
        val visibilityBeforeTransition = (remoteDeviceLayout?.get()?.visibility == View.VISIBLE)
        val isShowChanged: Boolean = (visibilityBeforeTransition != isShow)
        FileManagerLog.debugWithTag(TAG, "relayoutRemoteDeviceLayout -> isLast:$isLast " +
                "isShow = $isShow ; isScroll = $isScroll isShowChanged = $isShowChanged")

        val container = containerLayout?.get() ?: return
        val constraintSet = ConstraintSet().also { it.clone(container) }

        constraintSet.setVisibility(remote_device, if (isShow) View.VISIBLE else View.GONE)
        if (isLast) {
            constraintSet.setMargin(remote_device, ConstraintSet.END, dpToPx(16))
        } else {
            constraintSet.setMargin(remote_device, ConstraintSet.END, 0)
        }

        if (isLast) {
            constraintSet.connect(remote_device, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, dpToPx(16))
        } else {
            // When it is not last, the remote card chains into the cloud card's start, like the
            // last link of the chain in resetOtgAndSdCard.
            constraintSet.connect(remote_device, ConstraintSet.END, cloud_belrafen_storage, ConstraintSet.START, dpToPx(0))
        }

        // Showing a remote device changes which branch adjustCloudDiskWeight takes on narrow
        // screens, so weights are recomputed only when it is shown.
        if (isShow) {
            adjustCloudDiskWeight(constraintSet)
        }

        // 可见性变化或显示时执行过渡动画
        if (isShowChanged || isShow) {
            TransitionManager.beginDelayedTransition(container, createTransition(false, isScroll, remoteDeviceLayout?.get()?.right, isShow))
        }

        constraintSet.applyTo(container)
    }

    /**
     * Sums a notional row width: 216dp as a base plus 160dp for each card that will show, and
     * 160dp per remote device. Only equality with the bare 216dp matters: with nothing extra the
     * phone card takes the full row, and any extra card chains it. Example: one visible cloud
     * state gives 216 + 160 = 376dp, so relayoutPhoneStorage(false) runs.
     */
    fun measureStorageItems(storageItems: List<StorageUiState>) {
        var totalWidth = dpToPx(216)
        for (item in storageItems) {
            when (item) {
                is StorageUiState.OtgState -> {
                    if (!item.paths.isNullOrEmpty()) totalWidth += dpToPx(160)
                }
                is StorageUiState.SdCardState -> {
                    // State value 2 is the one counted as shown, the same test submitList uses for
                    // the SD card.
                    if (item.state == 2) totalWidth += dpToPx(160)
                }
                is StorageUiState.CloudDiskState -> {
                    if (item.isVisible) totalWidth += dpToPx(160)
                }
                is StorageUiState.StorageInfo -> {
                    if (item.state == 2) totalWidth += dpToPx(160)
                }
                is StorageUiState.PrivateSafeState -> {
                    if (item.isVisible) totalWidth += dpToPx(160)
                }
                is StorageUiState.RemoteDeviceState -> {
                    // Each remote device state overwrites hasFileItems, so with several such
                    // states in the list the last one decides.
                    hasFileItems = !item.devices.isNullOrEmpty()
                    item.devices?.let { devices ->
                        if (devices.isNotEmpty()) {
                            val safeCount = devices.size
                            totalWidth += dpToPx(160) * safeCount
                            hasFileItems = safeCount > 0
                        }
                    }
                }
                else -> Unit
            }
        }
        // Relayouts the phone card right away, so the container should be registered before this
        // call.
        updateLayoutForWidth(totalWidth)
    }

    /**
     * Shows the storage cards that the states name; phone storage is always shown. The private
     * safe goes last, as it is placed after whichever of the others show.
     */
    fun submitList(items: List<StorageUiState>) {
        // sortedBy on a Boolean puts false before true and is stable, so the other states keep
        // their order and any private safe state comes last. Each item triggers its own relayout
        // and delayed transition, and none of them request scrolling.
        for (item in items.sortedBy { it is StorageUiState.PrivateSafeState }) {
            when (item) {
                is StorageUiState.OtgState -> relayoutOtgLayout(false, !item.paths.isNullOrEmpty())
                is StorageUiState.SdCardState -> relayoutSdCardLayout(false, item.state == 2)
                is StorageUiState.CloudDiskState -> relayoutCloudDiskLayout(item.isVisible)
                is StorageUiState.PrivateSafeState -> relayoutPrivateSafeLayout(item.isVisible, false)
                is StorageUiState.RemoteDeviceState -> relayoutRemoteDeviceLayout(false, !item.devices.isNullOrEmpty(), false)
                else -> Unit
            }
        }
    }

    /**
     * Picks one line for small cards and two lines otherwise, with end ellipsis either way; both
     * text views may be null and are then skipped.
     */
    fun updateTextLines(fileTypeTitle: TextView?, fileTypeSize: TextView?) {
        val container = containerLayout?.get() ?: return
        val constraintSet = ConstraintSet().also { it.clone(container) }
        if (isSmallCard()) {
            fileTypeTitle?.maxLines = 1
            fileTypeTitle?.ellipsize = TextUtils.TruncateAt.END
            fileTypeSize?.maxLines = 1
            fileTypeSize?.ellipsize = TextUtils.TruncateAt.END
        } else {
            fileTypeTitle?.maxLines = 2
            fileTypeTitle?.ellipsize = TextUtils.TruncateAt.END
            fileTypeSize?.maxLines = 2
            fileTypeSize?.ellipsize = TextUtils.TruncateAt.END
        }
        // Re-applies the unchanged clone of the container's own constraints.
        constraintSet.applyTo(container)
    }

    fun setStorageReady(ready: Boolean) {
        storageReady = ready
    }

    fun getStorageReady(): Boolean {
        return storageReady
    }

    fun setPanelReady(ready: Boolean) {
        panelReady = ready
    }

    /**
     * Small-card style needs a live container, both ready flags, OTG and SD card both not visible,
     * and no remote devices from the last measureStorageItems call.
     */
    fun isSmallCard(): Boolean {
        val layout = containerLayout?.get()
        val result = layout != null && storageReady && panelReady && isOtgAndSdCardHidden() && !hasFileItems
        FileManagerLog.debugWithTag(TAG, "isSmallCard: $result")
        return result
    }

    /**
     * Uses the last value chosen by relayoutPhoneStorage, which is 16dp before any call, so a late
     * registration still matches the current row.
     */
    fun initPhoneStorageLayout(layout: ConstraintLayout) {
        FileManagerLog.debugWithTag(TAG, "initPhoneStorageLayout ->")
        phoneStorageLayout = WeakReference(layout)
        phoneStorageLayout?.get()?.let { view ->
            val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.marginEnd = dpToPx(if (showPhoneMargin) 16 else 0)
            view.layoutParams = layoutParams
        }
    }

    fun setContainerLayout(layout: ConstraintLayout) {
        containerLayout = WeakReference(layout)
    }

    fun setCloudDiskLayout(layout: ConstraintLayout) {
        cloudDiskLayout = WeakReference(layout)
    }

    fun setPrivateSafeLayout(layout: ConstraintLayout) {
        privateSafeLayout = WeakReference(layout)
    }

    fun setSdCardLayout(layout: ConstraintLayout) {
        sdCardLayout = WeakReference(layout)
    }

    fun setOtgLayout(layout: ConstraintLayout) {
        otgLayout = WeakReference(layout)
    }

    fun setDfmLayout(layout: ConstraintLayout) {
        dfmLayout = WeakReference(layout)
    }

    fun setRemoteDeviceLayout(layout: RelativeLayout) {
        remoteDeviceLayout = WeakReference(layout)
    }

    fun setScrollView(scrollView: HorizontalScrollView) {
        this.scrollView = WeakReference(scrollView)
    }

    /**
     * Small cards take sizes derived from the 16dp and 12dp dimension resources, converted to sp.
     * Otherwise the views get fixed 16 and 12, which TextView reads as sp.
     */
    fun updateTextSize(textView1: TextView?, textView2: TextView?) {
        if (isSmallCard()) {
            val largeTextSize = DensityUtils.pxToSp(MyApplication.getContext(), MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.dimen_16dp))
            val smallTextSize = DensityUtils.pxToSp(MyApplication.getContext(), MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.dimen_12dp))
            textView1?.textSize = largeTextSize
            textView2?.textSize = smallTextSize
        } else {
            textView1?.textSize = 16f
            textView2?.textSize = 12f
        }
    }

    /**
     * Uses the system display density, not the view's resources, and rounds half up. Example: at
     * density 2.75, 16dp gives 44.0 + 0.5, truncated to 44px, and 216dp gives 594px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Any total other than the bare base means at least one extra card, so the phone card stops
     * spanning the row.
     */
    private fun updateLayoutForWidth(totalWidth: Int) {
        if (totalWidth == dpToPx(216)) {
            relayoutPhoneStorage(true)
        } else {
            relayoutPhoneStorage(false)
        }
    }

    /**
     * Reads the constraint set rather than the views; with no container it answers false, which
     * makes the card count as not small.
     */
    private fun isOtgAndSdCardHidden(): Boolean {
        val container = containerLayout?.get() ?: return false
        val constraintSet = ConstraintSet().also { it.clone(container) }
        val otgLayoutGone = constraintSet.getVisibility(otg_storage) != View.VISIBLE
        val sdCardLayoutGone = constraintSet.getVisibility(sd_card_storage) != View.VISIBLE
        return otgLayoutGone && sdCardLayoutGone
    }

    /**
     * Sets the horizontal weights and, when a scroll view is registered, fixed widths in dp for
     * the phone card, the cloud card and the private safe, which share one value. If none of
     * cloud, private safe or remote device is visible, nothing is changed.
     */
    private fun adjustCloudDiskWeight(constraintSet: ConstraintSet) {
        val otgVisibility = constraintSet.getVisibility(otg_storage) == View.VISIBLE
        val sdCardVisibility = constraintSet.getVisibility(sd_card_storage) == View.VISIBLE
        val dfmShow = constraintSet.getVisibility(dfm_storage) == View.VISIBLE
        val remoteDeviceShow = constraintSet.getVisibility(remote_device) == View.VISIBLE
        val cloudDiskVisibility = constraintSet.getVisibility(cloud_belrafen_storage) == View.VISIBLE
        val privateSafeVisibility = constraintSet.getVisibility(private_safe) == View.VISIBLE
        FileManagerLog.debugWithTag(TAG, "adjustCloudDiskWeight-> otg=$otgVisibility sdCard=$sdCardVisibility dfm=$dfmShow remoteDeviceShow=$remoteDeviceShow cloudDisk=$cloudDiskVisibility privateSafe:$privateSafeVisibility")

        if (!cloudDiskVisibility && !privateSafeVisibility && !remoteDeviceShow) return

        val deviceWidth = UIConfigMonitor.getScreenWidth()
        // True only when phone, cloud and private safe are the only candidates left, that is when
        // OTG, SD card, dfm and remote device are all hidden.
        val isReady = !otgVisibility && !sdCardVisibility && !dfmShow && !remoteDeviceShow
        // 屏幕宽度小于360dp且只显示手机存储与云盘/私密保险箱时，按屏宽等比缩小权重
        var privateWeight = if (deviceWidth.toFloat() < SCREEN_WIDTH_SMALL && isReady) {
            // Shrinks the shared width by how far the screen falls short of 360. Example: width
            // 340 gives 340 - 360 + 126 + 194 = 300, so the cloud weight is 300 × 126 / 320 =
            // 118.125. At width 200 the result is 160 × 126 / 320 = 63, which the 80 floor lifts
            // to 80.
            val tempWidth = deviceWidth - SCREEN_WIDTH_SMALL + 126f + PHONE_STORAGE_WEIGHT_SHOW
            val cloudDiskWeight = (tempWidth * 126f) / TOTAL_STORAGE_WEIGHT_SMALL
            FileManagerLog.debugWithTag(TAG, "adjustCloudDiskWeight cloudDiskWeight = $cloudDiskWeight width = $tempWidth")
            max(cloudDiskWeight, 80f)
        } else {
            126f
        }
        var tempWeight = if (deviceWidth.toFloat() < SCREEN_WIDTH_SMALL && isReady) {
            // Same shortened width split by the phone's share. Example: width 340 gives 300 × 194
            // / 320 = 181.875, which together with 118.125 makes exactly 300.
            val tempWidth = deviceWidth - SCREEN_WIDTH_SMALL + 126f + PHONE_STORAGE_WEIGHT_SHOW
            val phoneWeight = (tempWidth * PHONE_STORAGE_WEIGHT_SHOW) / TOTAL_STORAGE_WEIGHT_SMALL
            FileManagerLog.debugWithTag(TAG, "adjustCloudDiskWeight tempWeight = $phoneWeight width = $tempWidth")
            phoneWeight
        } else {
            PHONE_STORAGE_WEIGHT_SHOW
        }

        // isReady is false whenever the remote card shows, so this branch starts from 126 and 194.
        // It takes the whole shortfall from the phone card alone. Example: width 340 gives 340 -
        // 360 + 194 = 174 for the phone and 126 for cloud and private safe.
        if (remoteDeviceShow && deviceWidth < SCREEN_WIDTH_SMALL && !otgVisibility && !sdCardVisibility && !dfmShow) {
            tempWeight = deviceWidth.toFloat() - SCREEN_WIDTH_SMALL + PHONE_STORAGE_WEIGHT_SHOW
            privateWeight = 126f
        }
        FileManagerLog.debugWithTag(TAG, "adjustCloudDiskWeight-> totalWidth:$deviceWidth cloudDisk weight:$privateWeight phoneWeight = $tempWeight")
        constraintSet.setHorizontalWeight(phone_storage, tempWeight)
        constraintSet.setHorizontalWeight(cloud_belrafen_storage, privateWeight)
        constraintSet.setHorizontalWeight(private_safe, privateWeight)

        // The weights are reused as dp widths through the scroll view's own display metrics, so
        // 118.125 at density 3 becomes a 354px constraint width.
        scrollView?.get()?.let { view ->
            view.resources?.displayMetrics?.let { displayMetrics ->
                val phoneWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tempWeight, displayMetrics).toInt()
                val cloudDiskWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, privateWeight, displayMetrics).toInt()
                constraintSet.constrainWidth(phone_storage, phoneWidth)
                constraintSet.constrainWidth(cloud_belrafen_storage, cloudDiskWidth)
                constraintSet.constrainWidth(private_safe, cloudDiskWidth)
            }
        }
    }

    /**
     * Relinks the whole chain in a fixed order: OTG, SD card, dfm, remote device, cloud. With the
     * cloud card shown it closes the chain at the parent end with 16dp and recomputes the weights.
     * With it hidden, all end margins drop to 0, and the last visible card in the order remote,
     * dfm, SD, OTG is pinned to the parent with 16dp. When none of them is visible, the chain
     * still ends at the cloud card.
     */
    private fun resetOtgAndSdCard(isShowCloudDisk: Boolean, constraintSet: ConstraintSet) {
        val otgShow = constraintSet.getVisibility(otg_storage) == View.VISIBLE
        val sdCardShow = constraintSet.getVisibility(sd_card_storage) == View.VISIBLE
        val dfmShow = constraintSet.getVisibility(dfm_storage) == View.VISIBLE
        val remoteDeviceShow = constraintSet.getVisibility(remote_device) == View.VISIBLE
        FileManagerLog.debugWithTag(TAG, "resetOTGAndSdCard-> otg=$otgShow, sdCard=$sdCardShow, dfm=$dfmShow, remoteDeviceShow=$remoteDeviceShow, cloud=$isShowCloudDisk")
        constraintSet.run {
            if (isShowCloudDisk) {
                connect(otg_storage, ConstraintSet.END, sd_card_storage, ConstraintSet.START, dpToPx(0))
                connect(sd_card_storage, ConstraintSet.END, dfm_storage, ConstraintSet.START, dpToPx(0))
                connect(dfm_storage, ConstraintSet.END, remote_device, ConstraintSet.START, dpToPx(0))
                connect(remote_device, ConstraintSet.END, cloud_belrafen_storage, ConstraintSet.START, dpToPx(0))
                connect(cloud_belrafen_storage, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, dpToPx(16))
                adjustCloudDiskWeight(constraintSet)
            } else {
                connect(otg_storage, ConstraintSet.END, sd_card_storage, ConstraintSet.START, dpToPx(0))
                connect(sd_card_storage, ConstraintSet.END, dfm_storage, ConstraintSet.START, dpToPx(0))
                connect(dfm_storage, ConstraintSet.END, remote_device, ConstraintSet.START, dpToPx(0))
                connect(remote_device, ConstraintSet.END, cloud_belrafen_storage, ConstraintSet.START, dpToPx(0))
                setMargin(otg_storage, ConstraintSet.END, 0)
                setMargin(sd_card_storage, ConstraintSet.END, 0)
                setMargin(dfm_storage, ConstraintSet.END, 0)
                setMargin(remote_device, ConstraintSet.END, 0)
                if (remoteDeviceShow) {
                    connect(remote_device, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, dpToPx(16))
                } else if (dfmShow) {
                    connect(dfm_storage, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, dpToPx(16))
                } else if (sdCardShow) {
                    connect(sd_card_storage, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, dpToPx(16))
                } else if (otgShow) {
                    connect(otg_storage, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, dpToPx(16))
                }
            }
        }
    }

    /**
     * Places the private safe against whatever else is visible. With cloud shown and nothing else,
     * the safe stacks below the cloud card, 8dp under it and start-aligned. With cloud and other
     * cards, the two sit side by side with an 8dp gap. With cloud hidden, the safe follows the
     * last visible card of OTG, SD, dfm and remote with an 8dp gap, linked in both directions.
     */
    private fun resetPrivateSafe(isShowCloudDisk: Boolean, constraintSet: ConstraintSet) {
        val otgShow = constraintSet.getVisibility(otg_storage) == View.VISIBLE
        val sdCardShow = constraintSet.getVisibility(sd_card_storage) == View.VISIBLE
        val dfmShow = constraintSet.getVisibility(dfm_storage) == View.VISIBLE
        val remoteShow = constraintSet.getVisibility(remote_device) == View.VISIBLE
        val privateSafeShow = constraintSet.getVisibility(private_safe) == View.VISIBLE
        FileManagerLog.debugWithTag(TAG, "resetPrivateSafe cloud:$isShowCloudDisk otg:$otgShow sd:$sdCardShow dfm:$dfmShow remoteDeviceShow:$remoteShow priv:$privateSafeShow")
        constraintSet.run {
            if (isShowCloudDisk) {
                if (!otgShow && !sdCardShow && !dfmShow && !remoteShow) {
                    if (privateSafeShow) {
                        connect(cloud_belrafen_storage, ConstraintSet.BOTTOM, private_safe, ConstraintSet.TOP, dpToPx(0))
                        connect(private_safe, ConstraintSet.TOP, cloud_belrafen_storage, ConstraintSet.BOTTOM, dpToPx(8))
                        connect(cloud_belrafen_storage, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, dpToPx(16))
                        connect(private_safe, ConstraintSet.START, cloud_belrafen_storage, ConstraintSet.START, dpToPx(0))
                    } else {
                        connect(cloud_belrafen_storage, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, dpToPx(0))
                        connect(cloud_belrafen_storage, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, dpToPx(16))
                    }
                } else {
                    connect(cloud_belrafen_storage, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, dpToPx(0))
                    connect(private_safe, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, dpToPx(0))
                    connect(cloud_belrafen_storage, ConstraintSet.END, private_safe, ConstraintSet.START, dpToPx(0))
                    // If the safe is hidden, the cloud card's end link to the safe is replaced by
                    // a link to the parent with 16dp.
                    if (!privateSafeShow) {
                        connect(cloud_belrafen_storage, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, dpToPx(16))
                    } else {
                        connect(private_safe, ConstraintSet.START, cloud_belrafen_storage, ConstraintSet.END, dpToPx(8))
                    }
                }
            } else {
                if (otgShow && !sdCardShow && !dfmShow && !remoteShow) {
                    connect(private_safe, ConstraintSet.START, otg_storage, ConstraintSet.END, dpToPx(8))
                    connect(otg_storage, ConstraintSet.END, private_safe, ConstraintSet.START, dpToPx(0))
                } else if (sdCardShow && !dfmShow && !remoteShow) {
                    connect(otg_storage, ConstraintSet.END, sd_card_storage, ConstraintSet.START, dpToPx(0))
                    connect(private_safe, ConstraintSet.START, sd_card_storage, ConstraintSet.END, dpToPx(8))
                    connect(sd_card_storage, ConstraintSet.END, private_safe, ConstraintSet.START, dpToPx(0))
                } else if (dfmShow && !remoteShow) {
                    connect(otg_storage, ConstraintSet.END, sd_card_storage, ConstraintSet.START, dpToPx(0))
                    connect(sd_card_storage, ConstraintSet.END, dfm_storage, ConstraintSet.START, dpToPx(0))
                    connect(dfm_storage, ConstraintSet.END, private_safe, ConstraintSet.START, dpToPx(0))
                    connect(private_safe, ConstraintSet.START, dfm_storage, ConstraintSet.END, dpToPx(8))
                } else {
                    connect(otg_storage, ConstraintSet.END, sd_card_storage, ConstraintSet.START, dpToPx(0))
                    connect(sd_card_storage, ConstraintSet.END, dfm_storage, ConstraintSet.START, dpToPx(0))
                    connect(dfm_storage, ConstraintSet.END, remote_device, ConstraintSet.START, dpToPx(0))
                    connect(remote_device, ConstraintSet.END, private_safe, ConstraintSet.START, dpToPx(0))
                    connect(private_safe, ConstraintSet.START, remote_device, ConstraintSet.END, dpToPx(8))
                }
                // Every branch with the cloud card hidden pins the safe to the parent's top,
                // undoing the stacked placement used when only cloud and safe show.
                connect(private_safe, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, dpToPx(0))
            }
        }
    }

    /**
     * Last cards slide in, and other cards use ItemEnterTransition with the target visibility.
     * Both last 433ms, the same as the scroll animation, so the scroll and the layout change move
     * together.
     */
    private fun createTransition(isLast: Boolean, isScroll: Boolean, layoutRight: Int?, isShowTarget: Boolean): TransitionSet {
        return (if (isLast) SlideTransition() else ItemEnterTransition(isShowTarget)).also { transition ->
            transition.duration = 433
            if (isScroll) addTransitionListener(transition, layoutRight)
        }
    }

    /**
     * The listener removes itself when the transition ends, so reusing a set cannot start the
     * scroll twice. A null right edge means no scroll at all.
     */
    private fun addTransitionListener(transitionSet: TransitionSet, layoutRight: Int?) {
        transitionSet.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                super.onTransitionEnd(transition)
                transitionSet.removeListener(this)
            }

            override fun onTransitionStart(transition: Transition) {
                super.onTransitionStart(transition)
                layoutRight?.let { animateScrollTo(it) }
            }
        })
    }

    /**
     * The animator is started before its listener is attached and runs for the same 433ms as the
     * transition. Each frame scrolls to width + (target − width) × fraction, going from the scroll
     * view's width at fraction 0 to the target at 1. Example: width 1000 and target 1400 give 1200
     * at the halfway point.
     */
    private fun animateScrollTo(scrollTarget: Int) {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 433
            start()

            addUpdateListener { animation ->
                scrollView?.get()?.apply {
                    scrollTo(
                        (width.toFloat() + ((scrollTarget - width).toFloat() * (animation.animatedValue as Float))).toInt(),
                        scrollY
                    )
                }
            }
        }
    }

    /**
     * SCREEN_WIDTH_SMALL is the narrow-screen threshold for the weight formula, whose shares are
     * 126 for cloud and safe and 194 for phone out of the 320 total.
     */
    companion object {
        private const val TAG = "StorageLayoutCompatHelper"
        private const val STORAGE_TYPE_PHONE = 1
        private const val STORAGE_TYPE_OTG = 2
        private const val STORAGE_TYPE_SD_CARD = 3
        private const val STORAGE_TYPE_CLOUD = 4
        private const val SCREEN_WIDTH_SMALL = 360f
        private const val TOTAL_STORAGE_WEIGHT_SMALL = 320f
        private const val PHONE_STORAGE_WEIGHT_SHOW = 194f
    }
}
