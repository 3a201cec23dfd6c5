/*
 * Routes drag events for the activity it is built with. For a DragSelectionListener activity,
 * every event goes through handleDragEvent. In multi-window mode it defers to the injected
 * ActivityCallbacks. Otherwise it passes the activity's own ListActionCallback result on to
 * FragmentPageDropHelper. Other activities accept the drag lifecycle events and only act on
 * ACTION_DROP. There, handleDropAction filters by activity class name, may request drop
 * permissions, splits the clip data into URI, text and HTML lists and, for FileListCallback
 * activities, stores them in companion state that every instance shares.
 */
package com.velvatra.common.dragselection

import android.app.Activity
import android.net.Uri
import android.view.DragEvent
import android.view.View
import android.view.View.OnDragListener
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callback.FileListCallback
import app.callback.ListActionCallback
import com.velvatra.common.R
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.oplus.dropdrag.SelectionTracker.LAYOUT_TYPE
import app.activity.ActivityCallbacks

/**
 * Drag listener bound to one activity. For a DragSelectionListener activity every event goes to handleDragEvent and
 * is consumed. For any other activity only ACTION_DROP does real work.
 */
class DefaultDropListener(ac: Activity) : OnDragListener {
    val activity: Activity = ac
    /**
     * Built once per listener for the same activity, and handleDragEvent's single-window result
     * comes from it.
     */
    private val dropHandler =
        FragmentPageDropHelper(activity)

    private fun handleDragEvent(view: View?, event: DragEvent?): Boolean {
        val activityCallbacks = Injector.injectFactory<ActivityCallbacks>()
        // A null ActivityCallbacks from the injector counts as not in multi-window, so the
        // single-window path runs.
        val flag = activityCallbacks?.isInMultiWindow(activity) == true
        if (flag) {
            //多窗口时交给ActivityCallbacks处理，未给出结果时视为已处理
            val activityCallbacks = Injector.injectFactory<ActivityCallbacks>()
            activityCallbacks?.let {
                it.onDrag(activity, view, event)?.let { result ->
                    return result
                }
            }
            return true
        }
        var handled = false
        if (activity is ListActionCallback) {
            // Comparing with true turns a null result from onDrag into false.
            handled = activity.onDrag(event) == true
        }
        // The helper gets the activity's own result as well as the view and event, and its return
        // value becomes this method's.
        return dropHandler.handleDragEvent(activity, view, event, handled)
    }

    /**
     * Returns false when the activity is excluded or unsupported, or when the permission request
     * throws. Otherwise it returns true, including for a null event, which skips the whole block.
     */
    private fun handleDropAction(event: DragEvent?): Boolean {
        FileManagerLog.d("DefaultDropListener", "handleDropAction p1 = $event")
        // A String local state is used as the drag label. Without one, the label falls back to
        // DragUtils.dragLabel.
        var dragLabel: String? = null
        val localState = event?.localState
        if (localState is String) {
            dragLabel = localState
        }
        // DragUtils.dragLabel may also be null, and only then is the permission request below
        // made.
        if (dragLabel == null)
            dragLabel = DragUtils.dragLabel
        event?.let {
            //跳过一些指定的页面，不响应drop操作
            if(isNoNeedResponseActivity()){
                FileManagerLog.d("DefaultDropListener", "handleDropAction no need response")
                return false
            }
            //跳过一些指定的页面，不支持drop操作
            if(!isDropSupportedActivity()){
                FileManagerLog.d("DefaultDropListener", "handleDropAction not support")
                Toast.makeText(activity, R.string.drag_not_support_position,Toast.LENGTH_SHORT).show()
                return false
            }
            try {
                //没有拖拽标签时需申请拖放权限
                if (dragLabel == null)
                    // A SecurityException here ends the drop with false before any clip data is
                    // read.
                    activity.requestDragAndDropPermissions(it)
            } catch (e: SecurityException) {
                FileManagerLog.d("DefaultDropListener", "SecurityException " + e.message)
                return false
            }
            // Each drop gets fresh lists, and these replace the previous companion lists instead
            // of adding to them.
            val listUris = ArrayList<Uri>()
            val listTexts = ArrayList<String>()
            val listHtmls = ArrayList<CharSequence>()
            extractClipData(it, listUris, listTexts, listHtmls)
            FileManagerLog.d("DefaultDropListener", "handleDropAction listUris = ${listUris.size} listTexts = ${listTexts.size} listHtmls = ${listHtmls.size}")
            // Activities that are not FileListCallback still get the clip data extracted, but it
            // is discarded and the drop still returns true.
            if (activity is FileListCallback) {
                setUriList(listUris)
                setTextList(listTexts)
                setHtmlList(listHtmls)
                activity.onItemCountChanged(
                    75
                )
            }
        }
        return true
    }

    /**
     * Matches the exact fully qualified class name of the activity's component, so a subclass of a
     * listed activity gets false.
     */
    private fun isNoNeedResponseActivity(): Boolean {
        val componentName = activity.componentName
        val activityName = componentName.className
        return when(activityName){
            "com.oplus.filemanager.main.ui.MainActivity" ,
            "com.oplus.filemanager.filechoose.ui.singlepicker.SinglePickerActivity" ,
            "com.oplus.filemanager.main.ui.ExportMainActivity" ,
            "com.oplus.filemanager.filechoose.ui.filepicker.FilePickerActivity" ,
            "com.oplus.filemanager.keymove.ui.AKeyToMoveActivity" ,
            "com.oplus.filemanager.filechoose.ui.folderpicker.FolderPickerActivity" -> true
            else -> false
        }
    }
    /**
     * Works the other way round: the listed class names return false, and every other activity
     * counts as supported.
     */
    private fun isDropSupportedActivity(): Boolean {
        val componentName = activity.componentName
        val activityName = componentName.className
        return when(activityName){
            "com.velvatra.setting.ui.about.SettingAboutActivity" ,
            "com.velvatra.setting.ui.SettingActivity",
            "com.velvatra.recyclebin.ui.RecycleBinActivity" ,
            "com.oplus.filemanager.filechoose.ui.share.ShareActivity" ,
            "com.velvatra.setting.ui.privacy.UserInformationListActivity" ,
            "com.velvatra.setting.ui.privacy.SettingPrivacyActivity" ,
            "com.velvatra.setting.ui.function.SettingFunctionActivity" ,
            "com.velvatra.setting.ui.opensourcelicense.OpenSourceActivity" -> false
            else -> true
        }
    }
    /**
     * One clip item can add to up to three lists; for example, an item with both a URI and text
     * adds one entry to listUris and one to listTexts. Null or empty text and HTML are skipped, so
     * list sizes can differ from itemCount.
     */
    private fun extractClipData(
        event: DragEvent,
        listUris: MutableList<Uri>,
        listTexts: MutableList<String>,
        listHtmls: MutableList<CharSequence>
    ) {
        val itemCount = event.clipData.itemCount
        for (i in 0 until itemCount) {
            val uri = event.clipData.getItemAt(i).uri
            val text = event.clipData.getItemAt(i).text
            val html = event.clipData.getItemAt(i).htmlText
            if (uri != null) {
                listUris.add(uri)
            }
            if (text != null && text.isNotEmpty()) {
                listTexts.add(text.toString())
            }
            if (html != null && html.isNotEmpty()) {
                listHtmls.add(html)
            }
        }
    }
    /**
     * The DragState flag is reset before routing, so the reset happens for both activity kinds.
     */
    override fun onDrag(view: View?, event: DragEvent?): Boolean {
        //拖拽结束时需要将mac拖拽的标识位重置
        if (event != null && event.action == DragEvent.ACTION_DRAG_ENDED && MacDragUtil.DragState.isDraggingFromMac()) {
            MacDragUtil.DragState.setDraggingFromMac(false)
        }
        // The result of handleDragEvent is discarded. Returning true keeps the view receiving the
        // events of the ongoing drag.
        if (activity is DragSelectionListener) {
            handleDragEvent(view, event)
            return true
        } else {
            // Returning true for ACTION_DRAG_STARTED keeps this view registered for the rest of
            // the drag. A null event or any other action returns false.
            return when (event?.action) {
                DragEvent.ACTION_DRAG_STARTED,
                DragEvent.ACTION_DRAG_ENTERED,
                DragEvent.ACTION_DRAG_EXITED,
                DragEvent.ACTION_DRAG_LOCATION,
                DragEvent.ACTION_DRAG_ENDED -> {
                    true
                }
                DragEvent.ACTION_DROP -> {
                    handleDropAction(event)
                }
                else -> {
                    false
                }
            }
        }
    }
    /**
     * Holds drag state for the whole process, shared by every listener instance. Each field stays
     * null until its setter runs.
     */
    companion object {

        private var uriList: ArrayList<Uri>? =  null
        private var textList: ArrayList<String>? = null
        private var htmlList: ArrayList<CharSequence>? =  null
        private var listLiveData: MutableLiveData<ArrayList<*>>? = null
        private var layoutType: LAYOUT_TYPE? = null
        private var dragShadowEnabled = false

        /**
         * get current view type
         */
        fun getDragItemStyle(): LAYOUT_TYPE? = layoutType

        fun getHtmlList(): ArrayList<CharSequence>? {
            return htmlList
        }

        fun getListLiveData(): MutableLiveData<ArrayList<*>>? {
            return listLiveData
        }

        /**
         * 刷新拖拽列表中item的状态
         *
         * @param isBeginDrag 是否开始拖拽
         */
        fun notifyRecyclerDataChange(isBeginDrag: Boolean) {
            FileManagerLog.d("DefaultDropListener", "notifyRecyclerDataChange isBeginDrag:$isBeginDrag start...")
            // A local copy means the null check and the read below use the same LiveData
            // reference.
            val liveList = listLiveData
            val itemView = liveList?.value
            var recyclerView: RecyclerView? = null
            // When the LiveData is unset or its list is empty, nothing is changed, neither child
            // alpha nor cache size.
            if (itemView.isNullOrEmpty()) {
                FileManagerLog.w("DefaultDropListener", "notifyRecyclerDataChange itemView is null")
                return
            }
            // Only the first element is used, and it must be a View, otherwise the cast throws
            // ClassCastException.
            val view = itemView[0] as View
            recyclerView = findRecyclerView(view)
            val layoutManager = recyclerView?.layoutManager
            var linearLayoutManager : LinearLayoutManager? = null
            // Only a LinearLayoutManager, or a subclass such as GridLayoutManager, gets the alpha
            // reset. With other managers that step is skipped, but the cache size below is still
            // set.
            if(layoutManager is LinearLayoutManager){
                linearLayoutManager = layoutManager
            }
            linearLayoutManager?.let { layoutManager ->
                FileManagerLog.d("DefaultDropListener", "layoutManager.childCount=${layoutManager.childCount}")
                val childCount = layoutManager.childCount
                for (index in 0..childCount) {
                    val child = (layoutManager as LinearLayoutManager).getChildAt(index)
                    // Children go back to full opacity only when the drag ends; at drag start this
                    // loop changes nothing.
                    child?.let { childView ->
                            if (!isBeginDrag) {
                                childView.alpha = 1F
                        }
                    }
                }
            }
            // 拖拽开始时关闭item view缓存
            if (isBeginDrag) {
                recyclerView?.setItemViewCacheSize(0)
            } else {
                // Two is RecyclerView's default item view cache size, so the end of a drag brings
                // back the normal caching.
                recyclerView?.setItemViewCacheSize(2)
            }
            FileManagerLog.d("DefaultDropListener", "notifyRecyclerDataChange end")
        }

        /**
         * Returns the nearest RecyclerView ancestor, or null once a view without a parent is
         * reached.
         */
        private fun findRecyclerView(view: View): RecyclerView? {
            val parent = view.parent ?: return null
            return if (parent is RecyclerView) {
                parent
            } else {
                findRecyclerView(parent as View)
            }
        }
        fun setLayoutType(type: LAYOUT_TYPE?) {
            layoutType = type
        }

        /** Whether the system drag shadow shows (true while no selection overlay stands in for it). */
        fun setDragShadowEnabled(enabled: Boolean) {
            dragShadowEnabled = enabled
        }

        fun getTextList(): ArrayList<String>? {
            return textList
        }

        fun setTextList(textList: ArrayList<String>) {
            Companion.textList = textList
        }
        /**
         * Passing null clears the shared LiveData, and the next postListValue then creates a new
         * one.
         */
        fun setListLiveData(listLiveData: MutableLiveData<ArrayList<*>>?) {
            Companion.listLiveData = listLiveData
        }

        fun postListValue(value: ArrayList<*>) {
            if (listLiveData == null) setListLiveData(MutableLiveData())
            // This uses setValue rather than postValue, so LiveData requires the call to be made
            // on the main thread.
            listLiveData?.value = value
        }

        fun getUriList(): ArrayList<Uri>? {
            return uriList
        }

        fun setUriList(uriList: ArrayList<Uri>) {
            Companion.uriList = uriList
        }
        fun setHtmlList(htmlList: ArrayList<CharSequence>) {
            Companion.htmlList = htmlList
        }
    }


}
