/*
 * Manages the cards that show external storage devices (OTG, SD card, DFM) in the parent view,
 * inflating each card from its ViewStub on first need and reusing cards as devices appear and go.
 * refreshExternalStorage turns a StorageUiState into a device id and a state type, gets a card
 * from findStorageItem or by inflating one, then sets its visibility, icon, title, space text and
 * click target. storageItems is the shared registry that the view getters and view-id queries read
 * after refreshes have set each item's storageId and state. A card in the checking state carries
 * storageId 0, so it is matched by state, not by device.
 */
package com.oplus.filemanager.parentchild

import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import api.StorageIconProvider
import category.MainCategoryItem
import com.coui.appcompat.cardlist.COUICardListHelper
import com.coui.appcompat.progressbar.COUIHorizontalProgressBar as HorizontalProgressBar
import com.velvatra.common.DrawableResIds as CommonDrawable
import com.velvatra.common.ViewIdResIds as CommonIds
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.utils.Injector as KoinInjector
import com.velvatra.common.utils.Log
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.fileoperate.FileOperateUtil
import com.oplus.filemanager.main.ui.uistate.StorageUiState
import com.oplus.filemanager.parentchild.ui.MainParentFragment
import res.R
import java.util.ArrayList

class ExternalStorageHelper {
    /**
     * Pairs an inflated card with the device it currently shows; refreshExternalStorage rewrites
     * storageId and state as devices come and go.
     */
    class StorageItem {
        var view: View? = null
        // 1007 = OTG, 1009 = SD card, 2054 = DFM
        var storageId = 0
        // 0 = hidden, 1 = checking, 2 = shown with space info
        var state = 0
    }

    /**
     * Items are only ever added, never removed, so a hidden card (state 0, storageId 0) is reused
     * by a later refresh instead of inflating again.
     */
    private val storageItems = ArrayList<StorageItem>()

    /**
     * Returns null for any other storageType or when the stub is not found as a ViewStub, for
     * example once it has been inflated and replaced in the hierarchy. The inflated view takes the
     * stub's id so later lookups by view id still match. The new item starts with storageId 0 and
     * state 0; the caller sets both.
     */
    fun inflateStorageItem(parent: View?, storageType: Int): StorageItem? {
        var item: StorageItem?
        when (storageType) {
            2054 -> {
                item = (parent?.findViewById<View>(R.id.dfm_storage) as? ViewStub)?.let {
                    val view = it.inflate()?.apply { id = R.id.dfm_storage }
                    StorageItem().apply {
                        this.view = view
                        COUICardListHelper.setItemCardBackground(view, 2)
                        storageItems.add(this)
                    }
                }
            }

            1007 -> {
                item = (parent?.findViewById<View>(R.id.otg_storage) as? ViewStub)?.let {
                    val view = it.inflate()?.apply { id = R.id.otg_storage }
                    StorageItem().apply {
                        this.view = view
                        storageItems.add(this)
                        COUICardListHelper.setItemCardBackground(view, 2)
                    }
                }
            }

            1009 -> {
                item = (parent?.findViewById<View>(R.id.sd_card_storage) as? ViewStub)?.let {
                    val view = it.inflate()?.apply { id = R.id.sd_card_storage }
                    StorageItem().apply {
                        this.view = view
                        COUICardListHelper.setItemCardBackground(view, 2)
                        storageItems.add(this)
                    }
                }
            }

            else -> {
                item = null
            }
        }
        return item
    }

    /**
     * Chooses a card by priority. For state 2: the card already bound to this device, else a
     * checking card, else a hidden one. For state 1: a checking card, else a hidden one, ignoring
     * storageId. For state 0: the device's card, else a checking card. Example: an SD card goes
     * from checking to shown; while checking its card had storageId 0, so no id matches 1009 and
     * the state-1 card is reused.
     */
    fun findStorageItem(storageId: Int, storageStateType: Int): StorageItem? {
        return when (storageStateType) {
            2 -> {
                storageItems.find { storageId == it.storageId }
                    ?: storageItems.find { it.state == 1 }
                    ?: storageItems.find { it.state == 0 }
            }
            1 -> {
                storageItems.find { it.state == 1 }
                    ?: storageItems.find { it.state == 0 }
            }
            0 -> {
                storageItems.find { storageId == it.storageId }
                    ?: storageItems.find { it.state == 1 }
            }
            else -> null
        }
    }

    /**
     * Since refreshExternalStorage sets storageId 2054 only together with state 2 and resets it to
     * 0 on any other state, this in effect returns only a shown DFM card; the OTG and SD card
     * getters below work the same way.
     */
    fun getDfmStorageView(): View? {
        val item = storageItems.find {
            it.storageId == 2054 && it.state != 1
        }
        return item?.view
    }

    fun getOtgStorageView(): View? {
        val item = storageItems.find {
            it.storageId == 1007 && it.state != 1
        }
        return item?.view
    }

    fun getSdCardStorageView(): View? {
        val item = storageItems.find {
            it.storageId == 1009 && it.state != 1
        }
        return item?.view
    }

    /**
     * Collects checking cards and cards bound to a device; the DFM test checks state 2 directly,
     * the OTG and SD tests exclude only checking, which gives the same result because a nonzero
     * storageId comes only with state 2.
     */
    fun getStorageViews(): ArrayList<View?> {
        val views = ArrayList<View?>()
        storageItems.forEach {
            val isConnected = it.state == 1
            val isOtgStorage = it.storageId == 1007 && it.state != 1
            val isSdCardStorage = it.storageId == 1009 && it.state != 1
            val isDfmStorage = it.storageId == 2054 && it.state == 2
            if (isConnected || isOtgStorage || isSdCardStorage || isDfmStorage) {
                views.add(it.view)
            }
        }
        return views
    }

    /**
     * False both for a view id no item owns and for a checking card; a hidden card still reports
     * true.
     */
    fun isStorageEnabled(viewId: Int): Boolean {
        return storageItems.find { it.view?.id == viewId }?.let {
            it.state != 1
        } ?: false
    }

    /**
     * Looks up by the card view's id, which inflateStorageItem copied from the stub.
     */
    fun isSdCardStorage(viewId: Int): Boolean {
        return storageItems.find { it.view?.id == viewId }?.let {
            it.storageId == 1009
        } ?: false
    }

    /**
     * Any other StorageUiState subclass leaves state type 0 and storageId 0, so it is handled as a
     * removal with id 0.
     */
    fun refreshExternalStorage(info: StorageUiState, parent: View?, fragment: MainParentFragment) {
        var storageStateType = 0
        var storageId = 0
        when (info) {
            is StorageUiState.OtgState -> {
                storageStateType = info.state
                storageId = 1007
            }
            is StorageUiState.SdCardState -> {
                storageStateType = info.state
                storageId = 1009
            }
            is StorageUiState.StorageInfo -> {
                storageStateType = info.state
                storageId = 2054
            }
            else -> {}
        }
        val deviceStorageId = storageId
        // Checking cards are looked up by state, so the id is cleared for the search;
        // deviceStorageId keeps the device type so the right stub can still be inflated.
        if (storageStateType == 1) {
            storageId = 0
        }
        var storageItem = findStorageItem(storageId, storageStateType)
        // A removal never inflates; if no card matches, the state-0 branch below only notifies the
        // fragment.
        if (storageItem == null && storageStateType != 0) {
            val item = inflateStorageItem(parent, deviceStorageId)
            storageItem = item
        }
        when (storageStateType) {
            2 -> {
                // Binding the device id here lets later updates and the removal find this card by
                // id.
                storageItem?.storageId = storageId
                storageItem?.state = 2
                storageItem?.view?.visibility = View.VISIBLE

                val iconItem = storageItem?.view?.findViewById<ImageView>(R.id.icon_item)
                val titleItem = storageItem?.view?.findViewById<TextView>(R.id.title_item)
                val descItem = storageItem?.view?.findViewById<TextView>(R.id.desc_item)
                val spaceProgress = storageItem?.view?.findViewById<HorizontalProgressBar>(R.id.space_progress)
                descItem?.visibility = View.VISIBLE
                when (info) {
                    is StorageUiState.OtgState -> {
                        val provider = KoinInjector.injectFactory<StorageIconProvider>()
                        val iconRes = provider?.iconRes(20)
                        iconRes?.let { iconItem?.setImageResource(it) }
                        titleItem?.setText(StringRes.storage_otg)
                        // The pair is passed as second = free and first = total.
                        val sizes = info.space
                        sizes?.let {
                            showSpaceSize(descItem, spaceProgress, it.second, it.first)
                        }
                    }
                    is StorageUiState.SdCardState -> {
                        val provider = KoinInjector.injectFactory<StorageIconProvider>()
                        val iconRes = provider?.iconRes(21)
                        iconRes?.let { iconItem?.setImageResource(it) }
                        titleItem?.setText(StringRes.storage_external)
                        showSpaceSize(descItem, spaceProgress, info.freeSpace, info.totalSpace)
                        StatisticsUtils.statisticsCommonEvent(MyApplication.appContext, "tfcard_file")
                    }
                    is StorageUiState.StorageInfo -> {
                        if (info.deviceType == 10) {
                            iconItem?.setImageResource(CommonDrawable.ic_dfs_storage_pad)
                        } else {
                            iconItem?.setImageResource(CommonDrawable.ic_dfs_storage_phone)
                        }
                        titleItem?.text = info.deviceName
                        showSpaceSize(descItem, spaceProgress, info.freeSpace, info.totalSpace)
                        StatisticsUtils.statisticsDfmEntryShow(MyApplication.appContext, info.deviceName)
                    }
                    else -> {}
                }
                // The listener is replaced on every shown refresh and opens the category for this
                // device id.
                storageItem?.view?.setOnClickListener { fragment.onSideCategoryItemClick(MainCategoryItem(storageId, 2)) }
            }
            1 -> {
                storageItem?.storageId = 0
                storageItem?.state = 1
                storageItem?.view?.visibility = View.VISIBLE

                val iconItem = storageItem?.view?.findViewById<ImageView>(R.id.icon_item)
                val titleItem = storageItem?.view?.findViewById<TextView>(R.id.title_item)
                val descItem = storageItem?.view?.findViewById<TextView>(R.id.desc_item)
                val spaceProgress = storageItem?.view?.findViewById<HorizontalProgressBar>(R.id.space_progress)
                // Clears any earlier progress and its tag so the checking card shows an empty bar.
                spaceProgress?.setProgress(0)
                spaceProgress?.setTag(CommonIds.porgress_tag_id, 0)

                iconItem?.setImageResource(CommonDrawable.ic_sd_storage)
                titleItem?.setText(StringRes.sdcard_checking)
                descItem?.visibility = View.GONE
            }
            0 -> {
                storageItem?.state = 0
                storageItem?.view?.visibility = View.GONE
                // The fragment is told the device id before the card's id is cleared for reuse.
                fragment.onStorageRemoved(storageId)
                storageItem?.storageId = 0
            }
        }
    }

    /**
     * Used space is total minus free, so total 64 GB with 16 GB free shows 48 GB of 64 GB.
     */
    fun showSpaceSize(textView: TextView?, progressBar: HorizontalProgressBar?, freeSpace: Long, totalSpace: Long) {
        textView?.visibility = View.VISIBLE
        val usedSize = FileOperateUtil.formatSize(totalSpace - freeSpace)
        val totalSize = FileOperateUtil.formatSize(totalSpace)
        textView?.text = MyApplication.appContext.getString(R.string.used_size_and_total_size, usedSize, totalSize)
        progressBar?.let {
            it.setMax(1000)
            // Value 2 is View.IMPORTANT_FOR_ACCESSIBILITY_NO, so the bar is skipped by
            // accessibility services and the text carries the figures.
            it.setImportantForAccessibility(2)
        }
        // While the bar is animating, the text is updated but the progress is not restarted.
        if (progressBar?.isAnimating() == true) {
            Log.d("ExternalStorageHelper", "showSpaceSize in animating")
            return
        }
        val value = FileOperateUtil.calcProgress(freeSpace, totalSpace)
        progressBar?.setProgress(value, true)
    }
}
