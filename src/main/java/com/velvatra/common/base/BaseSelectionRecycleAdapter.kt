/*
 * Keeps a list of items, a choice (selection) mode and a set of checked item keys in mCheckStates,
 * and animates each row's checkbox in or out as choice mode changes. setChoiceModeWithNotify
 * records the previous mode, clears the selection when leaving choice mode, redraws every row and
 * then calls initListChoiceModeAnimFlag. markChoiceAnimator raises a start or finish flag, and
 * animateCheckBox reads that flag to choose between running animators and setting the final look
 * directly. The animator listeners lower those flags and clear view tags, and a view tagged true
 * counts as mid-animation. Every full redraw goes through checkComputingAndExecute, which defers
 * it while the RecyclerView computes layout or when called off the main thread.
 */
package com.velvatra.common.base

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.animation.PathInterpolator
import androidx.recyclerview.widget.RecyclerView
import com.coui.appcompat.checkbox.COUICheckBox
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.view.SelectItemLayout
import app.filelist.CheckBoxAnimHolder
import app.filelist.FileItem2
import app.filelist.ItemCheckState
import app.filelist.RemoteFileCallbackHolder
import app.helper.DisplayUtils
import app.ui.theme.DarkModeUtils

/**
 * Checked state is stored by item key, not by position, so it follows an item when the list is
 * reordered; getKeyFor turns a position into that key.
 */
abstract class BaseSelectionRecycleAdapter(protected val mContext: Context):RemoteFileCallbackHolder(){

    companion object {
        /**
         * Cubic control points for the 300 ms combined translation-and-alpha set that runs when
         * startCheckBoxAnimators gets bottom = true.
         */
        private val showInterpolatorPoints = floatArrayOf(0.3f, 0f, 0f, 1.0f)
        /**
         * Cubic control points for the 100 ms alpha-only animation that runs when bottom is false.
         */
        private val hideInterpolatorPoints = floatArrayOf(0.33f, 0f, 0.67f, 1.0f)
        private const val TAG = "BaseSelectionRecycleAdapter"
        /**
         * Only IllegalStateException is caught and logged; any other exception still propagates
         * from the posted runnable.
         */
        fun runSafely(method: () -> Unit) {
            try {
                method.invoke()
            } catch (e: IllegalStateException) {
                LogUtils.errorWithTag(TAG, "checkComputingAndExecute exception: ${e.message}")
            }
        }
    }

    protected var recyclerView: RecyclerView? = null
    /**
     * Set by markChoiceAnimator and lowered by the translation animator's end listener, so it
     * stays true until a show animation has finished.
     */
    var mStartChoiceAnimator = false
    var mFinishChoiceAnimator = false
    /**
     * The finish animation in animateCheckBox runs only when this is true, that is, only when
     * leaving a choice mode that was really on.
     */
    private var mPreviousChoiceMode = false
    /**
     * These four pixel values stay 0 until prepareCheckBox computes them; 0 in an end value means
     * they are not computed yet.
     */
    private var mTranslationStart = 0
    private var mTranslationEnd = 0
    private var mOffsetStart = 0
    private var mOffsetEnd = 0
    private var mAlphaStart = 0.0f
    private var mAlphaEnd = 1f
    protected var mChoiceMode = false
    /**
     * Shared by all rows, so it reflects whichever alpha animator started or stopped last.
     */
    var mAnimating: Boolean = false
    private val gridMarginSize by lazy{MyApplication.getAppContext().resources.getDimensionPixelOffset(R.dimen.grid_item_img_margin_size)}
    private val mItemWidth by lazy { MyApplication.getAppContext().resources.getDimensionPixelOffset(R.dimen.file_list_item_info_selected_width_new) }
    /**
     * In an Activity this is the screen width minus a folder dimension; any other context falls
     * back to mItemWidth.
     */
    private val mMaxWidth by lazy {
        if (mContext is Activity) {
            ViewUtils.getScreenSize(mContext).x - mContext.resources.getDimensionPixelOffset(R.dimen.file_list_adapter_folder_max_size)
        } else {
            mItemWidth
        }
    }
    private val rtlCheck by lazy { DarkModeUtils.isDarkMode(MyApplication.getAppContext()) }
    protected var items: List<Any?> = arrayListOf()

    /** The context the adapter was made with (the screens' adapters bind and inflate with it). */
    fun getContext(): Context = mContext

    private var currentFile: FileItem2? = null

    /** The file open in the detail pane; its row is drawn selected. */
    fun getCurrentFile(): FileItem2? = currentFile

    /**
     * Every row is rebound, because the selected look can move from one row to another.
     */
    fun setCurrentFile(file: FileItem2?) {
        currentFile = file
        checkComputingAndExecute { notifyDataSetChanged() }
    }

    /** The items shown (files and any placeholders), as the fragments look up a file's position. */
    fun getFiles(): List<Any?> = items

    fun getItemList(): List<Any?> = items

    /**
     * Does not notify; callers must refresh the RecyclerView themselves.
     */
    fun setItemList(list: List<Any?>) {
        items = list
    }

    /** The same items, under the names some adapters use. */
    open fun getDataList(): List<Any?> = items

    fun setDataList(list: List<Any?>) = setItemList(list)

    /** Restores the checked rows from their keys; a path key maps to the key the screens derive from it. */
    fun updateSelectedKeys(keys: Collection<Any?>) {
        // Replaces the whole selection. Int keys are kept as they are, a String such as
        // "Docs/A.TXT" becomes "docs/a.txt".hashCode() under the default locale, and any other
        // type is dropped.
        mCheckStates.clear()
        keys.forEach { key ->
            when (key) {
                is Int -> mCheckStates.add(key)
                is String -> mCheckStates.add(key.lowercase(java.util.Locale.getDefault()).hashCode())
            }
        }
    }

    /**
     * Float.MIN_VALUE marks "not captured yet"; updateCheckBoxLayout stores the first checkbox x
     * seen in choice mode, and every row then shares that value.
     */
    private var mOriginX = Float.MIN_VALUE
    protected val defaultOriginX = Float.MIN_VALUE
    /**
     * Out-of-range positions, including negatives, give null instead of throwing.
     */
    open protected fun getItemAt(position: Int): Any? {
        return if (position >= 0 && position < items.size) items[position] else null
    }

    /**
     * Returns null for a missing or null item; otherwise the key comes from getItemKey, the same
     * key stored in mCheckStates.
     */
    open protected fun getKeyFor(position: Int): Int? {
        val item = getItemAt(position) ?: return null
        return getItemKey(item, position)
    }
    /**
     * 占位数量，计算数据条目数时从总数中扣除
     */
    open protected fun getPlaceHolderCount(): Int {
        return 0
    }

    open fun getFooterItemCount(): Int {
        return 0
    }

    open fun getHeaderItemCount(): Int {
        return 0
    }

    /** Whether the list is in choice (selection) mode. */
    fun isChoiceMode(): Boolean = mChoiceMode

    /** Whether rows are drawn dimmed by name (FileDisplayHelper.getAlphaForName): while choosing. */
    fun getAlphaMode(): Boolean = mChoiceMode

    fun getAlphaState(): Boolean = getAlphaMode()

    /** The title width a row gets unless a wider one applies. */
    fun getDefaultTitleMaxWidth(): Int = mMaxWidth

    /**
     * Counts only real data rows; for example, 12 items with 1 header, 2 placeholders and no
     * footer give 12 - 1 - 2 - 0 = 9.
     */
    fun getDataCount():Int{
        return getItemCount() - getHeaderItemCount() - getPlaceHolderCount() - getFooterItemCount()
    }

    /**
     * A dp pair (start, end) that prepareCheckBox turns into the background's
     * mOffsetStart/mOffsetEnd pixels.
     */
    open fun getOffsetScope(): Pair<Int, Int> {
        return Pair(0, 32)
    }

    /**
     * A dp pair (start, end) that prepareCheckBox turns into the checkbox's
     * mTranslationStart/mTranslationEnd pixels.
     */
    open fun getTranslationScope(): Pair<Int, Int> {
        return Pair(0, 44)
    }

    /**
     * Walks up the parent chain recursively; it returns null once it reaches a parent that is not
     * a View.
     */
    fun findSelectItemLayout(view: View?): SelectItemLayout? {
        val parent = view?.parent ?: return null
        return if (parent is SelectItemLayout) {
            parent
        } else {
            findSelectItemLayout(parent as? View)
        }
    }

    /**
     * Mirrors getTranslateInParams: it slides from the end translation back to the start and fades
     * from mAlphaEnd to mAlphaStart.
     */
    private fun getTranslateOutParams(view: View): CheckBoxAnimHolder {
        val params = CheckBoxAnimHolder(view,false)
        params.translationFrom = mTranslationEnd.toFloat()
        params.translationTo = mTranslationStart.toFloat()
        params.alphaFrom = mAlphaEnd
        params.alphaTo = mAlphaStart
        return params
    }

    fun prepareCheckBox(checkBox: COUICheckBox, userDefault: Boolean) {
        // The pixel values are computed only while an end value is still 0. If a scope's end is 0
        // dp, they are recomputed on every call.
        if (mOffsetEnd == 0 || mTranslationEnd == 0) {
            // RTL flips the sign; for example, if dpToPx gives 96 for 32 dp, mOffsetEnd becomes
            // -96 under RTL.
            val symbol = if (MyApplication.getAppContext().resources.getBoolean(R.bool.animations_rtl)) -1 else 1
            val mScope = getOffsetScope()
            val mTranslationScope = getTranslationScope()
            mOffsetStart = (DisplayUtils.dpToPx(
                MyApplication.getAppContext(), mScope.first
            ) * symbol)
            mOffsetEnd = (DisplayUtils.dpToPx(
                MyApplication.getAppContext(), mScope.second
            ) * symbol)
            mTranslationStart = (DisplayUtils.dpToPx(
                MyApplication.getAppContext(), mTranslationScope.first
            ) * symbol)
            mTranslationEnd = (DisplayUtils.dpToPx(
                MyApplication.getAppContext(), mTranslationScope.second
            ) * symbol)
        }
        mAlphaStart = 0.0f
        // When userDefault is false, the fade-in targets the checkbox's current alpha rather than
        // full opacity.
        mAlphaEnd = if(userDefault) 1.0f else checkBox.alpha
    }

    /** Runs after the choice mode has changed and the rows were redrawn; the adapters that need more override it. */
    open fun initListChoiceModeAnimFlag(mode: Boolean) {
        onSelectModeChanged(mode)
    }

    /** The choice-mode hook under the name some adapters override. */
    open fun onSelectModeChanged(selectMode: Boolean) {}

    /** Select-all was switched on or off; the adapters that take it check or clear every item. */
    open fun onSelectAllChanged(isSelectAll: Boolean) {}

    /** Checks the key of every item (or clears them all) and redraws the rows. */
    fun selectAll(select: Boolean) {
        // Null keys are skipped, so placeholder or missing items never become checked.
        mCheckStates.clear()
        if (select) {
            for (position in items.indices) {
                getKeyFor(position)?.let { mCheckStates.add(it) }
            }
        }
        checkComputingAndExecute { notifyDataSetChanged() }
    }
    /**
     * Does nothing in choice mode. Otherwise it restores the background fully visible and removes
     * the checkbox from layout.
     */
    fun hideCheckBox(choiceMode: Boolean, checkBoxBg: View?, animate: Boolean, checkBox: COUICheckBox) {
        if (!choiceMode) {
            checkBoxBg?.apply {
                visibility = View.VISIBLE
                alpha = 1.0f
            }
            if (animate) {
                checkBox.translationX = mTranslationStart.toFloat()
            }
            checkBox.alpha = mAlphaStart
            checkBox.visibility = View.GONE
        }
    }

    fun showCheckBox(choiceMode: Boolean, checkBoxBg: View?, animate: Boolean, checkBox: COUICheckBox) {
        if (choiceMode) {
            checkBoxBg?.visibility = View.INVISIBLE
            if (animate) {
                checkBox.translationX = mTranslationEnd.toFloat()
            }
            checkBox.alpha = mAlphaEnd
            checkBox.visibility = View.VISIBLE
        }
    }

    fun updateCheckBoxLayout(checkBox: COUICheckBox, choiceMode: Boolean, animate: Boolean) {
        // The origin is captured only once, on the first call in choice mode, and is never reset
        // here.
        if (choiceMode && mOriginX == defaultOriginX) {
            mOriginX = checkBox.x
        }
        // Outside choice mode the box sits shifted by mTranslationEnd; for example, an origin of
        // 40 and an end of 132 place it at x = 172.
        checkBox.x = if (!choiceMode) mOriginX + mTranslationEnd else mOriginX
        if (animate) {
            checkBox.alpha = if (choiceMode) 0.0f else 1.0f
        } else {
            checkBox.alpha = if (choiceMode) mAlphaStart else mAlphaEnd
        }
    }

    fun animateCheckBox(checkBoxAnimateInput: ItemCheckState) {
        val choiceMode = checkBoxAnimateInput.choiceMode
        val position = checkBoxAnimateInput.position
        val checkBox = checkBoxAnimateInput.checkBox
        val checkBoxBg = checkBoxAnimateInput.checkBoxBg
        val animate = checkBoxAnimateInput.animate
        val endState = checkBoxAnimateInput.endState
        val userDefault = checkBoxAnimateInput.userDefault
        LogUtils.debugWithTag(
            TAG,
            "startCheckBox Anim,choiceMode = $choiceMode; mStartChoiceAnimator =$mStartChoiceAnimator; " + "mFinishChoiceAnimator =" + "$mFinishChoiceAnimator; position =$position; checkbox x =${checkBox.x} userDefault: $userDefault"
        )
        // A tag of true is set by an animator's start listener, so a running animation is left
        // alone and only the check state is refreshed.
        if (checkBox.tag != null && checkBox.tag as Boolean) {
            updateCheckState(checkBox, position)
            return
        }
        checkBoxBg?.apply {
            if (tag != null && tag as Boolean) {
                updateCheckState(checkBox, position)
                return
            }
        }
        // The distances and alphas must be ready before the parameter holders below read them.
        if (animate) {
            prepareCheckBox(checkBox,userDefault)
            updateCheckBoxLayout(checkBox, choiceMode, userDefault)
        }
        // Entering choice mode fades the background out with alpha alone and slides and fades the
        // checkbox in with the combined set.
        if (mStartChoiceAnimator) {
            checkBox.visibility = View.VISIBLE
            startCheckBoxAnimators(endState, false, getSizeOutParams(checkBoxBg), position)
            startCheckBoxAnimators(endState, true, getTranslateInParams(checkBox), position)
        } else {
            showCheckBox(choiceMode, checkBoxBg, animate, checkBox)
        }
        // Leaving choice mode reverses this, but only if the previous mode was on; otherwise
        // hideCheckBox sets the final look without animation.
        if (mFinishChoiceAnimator && mPreviousChoiceMode) {
            startCheckBoxAnimators(endState, true, getTranslateOutParams(checkBox), position)
            startCheckBoxAnimators(endState, false, getSizeInParams(checkBoxBg), position)
        } else {
            hideCheckBox(choiceMode, checkBoxBg, animate, checkBox)
        }
        // Runs last so the box reflects the current selection whatever animation path was taken.
        updateCheckState(checkBox, position)
    }

    /**
     * Only raises flags. The translation animator's end listener lowers them, and an alpha-only
     * run never does.
     */
    fun markChoiceAnimator(show: Boolean) {
        if (show) {
            mStartChoiceAnimator = true
        } else {
            mFinishChoiceAnimator = true
        }
    }


    open fun setChoiceModeWithNotify(mode:Boolean){
        setChoiceMode(mode,true)
    }

    private fun setChoiceMode(mode: Boolean, notify: Boolean) {
        // Saves the old mode before overwriting it; animateCheckBox needs it to decide whether a
        // finish animation applies.
        mPreviousChoiceMode = mChoiceMode
        mChoiceMode = mode
        LogUtils.debugWithTag("BaseSelectionRecycleAdapter", "mChoiceMode =$mode")
        // The selection is cleared before the notify so rebound rows see no checked keys.
        // initListChoiceModeAnimFlag runs last, after the rows are invalidated.
        checkComputingAndExecute({
            if (!mode){
                clearSelected()
            }
            if (notify) {
                notifyDataSetChanged()
            }
            initListChoiceModeAnimFlag(mode)
        })

    }

    fun getTranslateInParams(view: View): CheckBoxAnimHolder {
        val params = CheckBoxAnimHolder(view,true)
        params.translationFrom = mTranslationStart.toFloat()
        params.translationTo = mTranslationEnd.toFloat()
        params.alphaFrom = mAlphaStart
        params.alphaTo = mAlphaEnd
        return params
    }

    fun getSizeInParams(view: View?): CheckBoxAnimHolder {
        val params = CheckBoxAnimHolder(view,true)
        params.translationFrom = mOffsetStart.toFloat()
        params.translationTo = mOffsetEnd.toFloat()
        params.alphaFrom = 0.0f
        params.alphaTo = 1.0f
        return params
    }

    fun getSizeOutParams(view: View?): CheckBoxAnimHolder {
        val params = CheckBoxAnimHolder(view,false)
        params.translationFrom = mOffsetEnd.toFloat()
        params.translationTo = mOffsetStart.toFloat()
        params.alphaFrom = 1.0f
        params.alphaTo = 0.0f
        return params
    }

    /**
     * With bottom true, translation and alpha play together for 300 ms. With bottom false, only
     * the alpha animator starts, so the translation listener below never fires for that call.
     */
    fun startCheckBoxAnimators(mEndState: Boolean, bottom: Boolean, params: CheckBoxAnimHolder, position: Int) {
        val set = AnimatorSet()
        val animator = ObjectAnimator.ofFloat(params.view, "translationX", *floatArrayOf(params.translationFrom,params.translationTo))
        val alphaAnimator = ObjectAnimator.ofFloat(params.view, "alpha", *floatArrayOf(params.alphaFrom,params.alphaTo))
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}
            // On a show, choice-start animation is done. On a hide, finish is done and the view is
            // removed from layout. Clearing the tag lets animateCheckBox handle the view normally
            // again.
            override fun onAnimationEnd(animation: Animator) {
                if (params.isShow) {
                    mStartChoiceAnimator = false
                } else {
                    mFinishChoiceAnimator = false
                    params.view?.visibility = View.GONE
                }
                params.view?.tag = null
                params.view?.clearAnimation()
            }

            override fun onAnimationCancel(animation: Animator) {}
            // Marks the view as animating so animateCheckBox skips re-setting it.
            override fun onAnimationStart(animation: Animator) {
                params.view?.tag = true
            }
        })
        alphaAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                mAnimating = false
                // A Boolean tag under R.id.mark_dir on the view overrides mEndState. If that tag
                // is missing or not Boolean, mEndState decides whether the final visibility is
                // applied.
                if (kotlin.runCatching { params.view?.getTag(R.id.mark_dir) }.getOrNull() as? Boolean ?: mEndState) {
                    if (params.isShow) {
                        params.view?.visibility = View.VISIBLE
                    } else {
                        params.view?.visibility = View.INVISIBLE
                    }
                }
            }

            override fun onAnimationCancel(animator: Animator) {
                mAnimating = false
                if (kotlin.runCatching { params.view?.getTag(R.id.mark_dir) }.getOrNull() as? Boolean ?: mEndState) {
                    if (params.isShow) {
                        params.view?.visibility = View.VISIBLE
                    } else {
                        params.view?.visibility = View.INVISIBLE
                    }
                }
            }

            override fun onAnimationStart(animator: Animator) {
                mAnimating = true
                // Sets the starting alpha and makes the view visible before the first frame, so a
                // hidden view can fade in.
                if (mEndState) {
                    params.view?.alpha = params.alphaFrom
                    params.view?.visibility = View.VISIBLE
                }
            }
        })
        if (bottom) {
            set.interpolator = PathInterpolator(showInterpolatorPoints[0], showInterpolatorPoints[1], showInterpolatorPoints[2], showInterpolatorPoints[3])
            set.playTogether(animator, alphaAnimator)
            set.duration = 300
            set.start()
        } else {
            alphaAnimator.interpolator = PathInterpolator(hideInterpolatorPoints[0], hideInterpolatorPoints[1], hideInterpolatorPoints[2], hideInterpolatorPoints[3])
            alphaAnimator.duration = 100
            alphaAnimator.start()
        }
    }

    /**
     * Outside choice mode every box is shown unchecked, whatever mCheckStates holds.
     */
    open fun updateCheckState(checkBox: COUICheckBox, position: Int) {
        if (mChoiceMode && mCheckStates.contains(getKeyFor(position))) {
            checkBox.visibility = View.VISIBLE
            checkBox.state = 2
            findSelectItemLayout(checkBox)?.setChecked(true)
        } else {
            checkBox.visibility = View.VISIBLE
            checkBox.state = 0
            findSelectItemLayout(checkBox)?.setChecked(false)
        }

    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Non-file items and files without an itemType share view type 0.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItemAt(position)
        return if (item != null && item is FileItem2) {
            item.itemType?.toInt() ?: 0
        } else {
            0
        }
    }

    /**
     * Runs the call later on the RecyclerView's queue while layout is being computed or when not
     * on the main thread. With no RecyclerView attached yet, nothing is posted and the call is
     * skipped.
     */
    override fun checkComputingAndExecute(method: () -> Unit) {
        if (recyclerView?.isComputingLayout == true || Looper.myLooper() != Looper.getMainLooper()) {
            recyclerView?.post { runSafely(method) }
        } else {
            try {
                method.invoke()
            } catch (e: IllegalStateException) {
                LogUtils.errorWithTag(TAG, "checkComputingAndExecute UI-Thread exception: ${e.message}")
            }
        }
    }

    /**
     * The stored reference is what checkComputingAndExecute uses to detect layout passes and to
     * post deferred work.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    /**
     * Called by setChoiceMode when leaving choice mode, before the redraw; overrides should keep
     * clearing mCheckStates.
     */
    open fun clearSelected() {
        mCheckStates.clear()
    }
}
