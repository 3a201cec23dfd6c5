/*
 * Queues RecyclerView add, remove, move and change requests and later plays them as
 * ViewPropertyAnimator animations on the item views. The animate* overrides end a holder's running
 * animation through prepareAnimation, set the view's start translation or alpha, and append to a
 * pending list. runPendingAnimations copies those lists into batches held in additionsList,
 * movesList and changesList, then runs each batch at once or posts it after a delay built from the
 * remove, move and change durations. The companion's run helpers start the per-holder animations,
 * tracked in moveAnimations and changeAnimations until their end listeners fire. isRunning checks
 * all eleven collections, and dispatchFinishedWhenDone or endAnimations reports the animator
 * finished.
 */
package app.sidenav.animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import kotlin.math.max

/**
 * RecyclerViewอนิเมชั่น
 */
abstract class BaseItemAnimator : SimpleItemAnimator() {
    /**
     * กำหนดตัวแก้ไขเวลาสำหรับแอนิเมชั่นทั้งหมด
     */
    var defaultInterpolator: TimeInterpolator? = null
    /**
     * These four override defaultInterpolator per animation type; prepareAnimation falls back to
     * defaultInterpolator when the matching one is null.
     */
    var removeInterpolator: TimeInterpolator? = null
    var addInterpolator: TimeInterpolator? = null
    var moveInterpolator: TimeInterpolator? = null
    var changeInterpolator: TimeInterpolator? = null

    /**
     * Filled by B, C, D and E, and drained by runPendingAnimations() or endAnimations(). While any of them is non-empty, isRunning()
     * reports true.
     */
    val pendingAdditions = ArrayList<RecyclerView.ViewHolder>()
    val pendingRemovals = ArrayList<RecyclerView.ViewHolder>()
    val pendingMoves = ArrayList<MoveInfo>()
    val pendingChanges = ArrayList<ChangeInfo>()

    /**
     * Batches waiting for a posted runnable. They stay here until the runnable runs or they are
     * ended, so isRunning() stays true during the delay.
     */
    var additionsList = ArrayList<ArrayList<RecyclerView.ViewHolder>>()
    var movesList = ArrayList<ArrayList<MoveInfo>>()
    var changesList = ArrayList<ArrayList<ChangeInfo>>()

    // เก็บข้อมูลการเปลี่ยนอนิเมชั่น
    var addAnimations = ArrayList<RecyclerView.ViewHolder?>()
    /**
     * moveAnimations and changeAnimations hold a holder from just before its view animation starts
     * until its end listener removes it; endAnimation also removes any entry for a holder
     * directly.
     */
    var moveAnimations = ArrayList<RecyclerView.ViewHolder?>()
    var removeAnimations = ArrayList<RecyclerView.ViewHolder?>()
    var changeAnimations = ArrayList<RecyclerView.ViewHolder?>()

    /**
     * Read only by dispatchPendingAdditions: when false, the addition batch runs with zero delay.
     * Only disableChangeDelay can set it, and it cannot be turned back on.
     */
    var changeDelayEnabled = true
        private set
    /**
     * Read only by dispatchPendingMoves: when false, a move batch is posted with zero delay
     * instead of getRemoveDuration().
     */
    var moveDelayEnabled = true
        private set

    /**
     * Clears the holder from every ChangeInfo in the list that refers to it, firing
     * dispatchChangeFinished through clearChangeHolder, and drops an entry once both its holders
     * are null. Walks from the end so a removal never shifts entries not yet visited.
     */
    private fun dropFinishedChanges(list: MutableList<ChangeInfo>, it: RecyclerView.ViewHolder) {
        for (i in list.size - 1 downTo 0) {
            val changeInfo = list[i]
            if (clearChangeHolder(changeInfo, it)) {
                if (changeInfo.oldHolder == null && changeInfo.newHolder == null) {
                    list.remove(changeInfo)
                }
            }
        }
    }

    /*********************************設置插值器*********************************/
    // type：1 移除，2 添加，3 移動，4 更改
    fun setTypedInterpolator(interpolator: TimeInterpolator, type: Int) {
        // Any other type leaves every interpolator unchanged; prepareAnimation reads the stored
        // value the next time it prepares a holder of that type.
        when (type) {
            1 -> removeInterpolator = interpolator
            2 -> addInterpolator = interpolator
            3 -> moveInterpolator = interpolator
            4 -> changeInterpolator = interpolator
        }
    }

    /**
     * 要以一種或另一種方式設置任何動畫，請立即將項目解除動畫並將其添加到待處理列表中
     *
     * @開始刪除動畫時所需做的設置
     *
     * @param holder 刪除信息/動畫目標項目
     *
     * @return 如果動畫即將運行，則為true；如果將立即消除動畫，則返回false。通知事件鏈需要此功能，以便它知道調度程序是否需要完成項目，是否存在需要等待的動畫
     */
    override fun animateAdd(holder: RecyclerView.ViewHolder?): Boolean {
        // Type 1 gives the view removeInterpolator, or defaultInterpolator when that is unset, and
        // ends any animation on the holder first. The view is then hidden with alpha 0 and the
        // holder goes into pendingRemovals, which runPendingAnimations hands to
        // dispatchPendingAdditions so animateAddImpl animates it later. A null holder is queued
        // nowhere, yet true is still returned.
        prepareAnimation(holder, 1)
        holder?.itemView?.let {
            it.alpha = 0f
            pendingRemovals.add(holder)
        }
        return true
    }

    /**
     * Once called, moves queued while pendingAdditions has items start without waiting for
     * getRemoveDuration().
     */
    fun disableMoveDelay() {
        moveDelayEnabled = false
    }

    /**
     * 要以一種或另一種方式設置任何動畫，此更改實際上是兩個獨立的視圖持有者的特殊情況。
     *
     * @param oldHolder 舊的視圖holder
     * @param newHolder 新的視圖holder
     * @param fromX 西元前視圖的左屬性
     * @param fromY 西元前觀看的頂部屬性
     * @param toX 最終視圖的左屬性
     * @param toY 最終視圖的頂部屬性
     *
     * @return 如果動畫即將運行，則為true；如果將立即消除動畫，則返回false。通知事件鏈需要此功能，以便它知道調度程序是否需要完成項目，是否存在需要等待的動畫
     */
    override fun animateChange(oldHolder: RecyclerView.ViewHolder?, newHolder: RecyclerView.ViewHolder?, fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {
        // The same holder on both sides is handled as a plain move, so the result is
        // animateMove's, which is false when the position did not change.
        if (oldHolder === newHolder) {
            return animateMove(oldHolder, fromX, fromY, toX, toY)
        }
        oldHolder?.itemView?.let {
            // Translation and alpha are read before prepareAnimation, because ending the holder's
            // animations there can reset them; they are written back below so the old view starts
            // from where it was on screen.
            val prevTranslationX = it.translationX
            val prevTranslationY = it.translationY
            val prevAlpha = it.alpha
            prepareAnimation(oldHolder, 4)
            // The new view must start where the old one is shown: fromX 0, toX 100 and a prior
            // translationX of 20 give deltaX 80, so the new view starts at translationX -80 and
            // animateChangeImpl slides it to 0.
            val deltaX = (toX - fromX - prevTranslationX).toInt()
            val deltaY = (toY - fromY - prevTranslationY).toInt()
            // Recover prev translation state after ending animation
            it.translationX = prevTranslationX
            it.translationY = prevTranslationY
            it.alpha = prevAlpha
            if (newHolder != null) {
                // carry over translation values
                prepareAnimation(newHolder, 4)
                newHolder.itemView.translationX = -deltaX.toFloat()
                newHolder.itemView.translationY = -deltaY.toFloat()
                newHolder.itemView.alpha = 0f
            }
        }
        // The entry is queued even when oldHolder is null; animateChangeImpl then animates only
        // the new view.
        pendingChanges.add(ChangeInfo(oldHolder, newHolder, fromX, fromY, toX, toY))
        return true
    }

    /**
     * 要設置任何動畫，如果最終位置等於當前位置，請立即對此視圖進行「Animate-dispatch」操作。
     * 否則，記錄目標位置並將其置於挂起圖
     *
     * @param holder 目標觀看持有者
     * @param fromX 西元前視圖的左屬性
     * @param fromY 西元前觀看的頂部屬性
     * @param toX 最終視圖的左屬性
     * @param toY 最終視圖的頂部屬性
     *
     * @return 如果動畫即將運行，則為true；如果將立即消除動畫，則返回false。通知事件鏈需要此功能，以便它知道調度程序是否需要完成項目，是否存在需要等待的動畫
     */
    override fun animateMove(holder: RecyclerView.ViewHolder?, fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {
        val view = holder?.itemView
        // startX includes the current translation so an interrupted move continues from its
        // visible spot: fromX 0 with translationX 10 and toX 50 gives startX 10 and deltaX 40, so
        // the view is set to translationX -40 and later animated back to 0.
        val startX = fromX + (view?.translationX?.toInt() ?: 0)
        val startY = fromY + (view?.translationY?.toInt() ?: 0)
        prepareAnimation(holder, 3)
        val deltaX = toX - startX
        val deltaY = toY - startY
        if (deltaX == 0 && deltaY == 0) {
            // Nothing to animate, so the move is reported finished at once and no entry is queued.
            dispatchMoveFinished(holder)
            return false
        }
        if (deltaX != 0) {
            view?.translationX = -deltaX.toFloat()
        }
        if (deltaY != 0) {
            view?.translationY = -deltaY.toFloat()
        }
        // MoveInfo stores startX and startY, not fromX and fromY, so animateMoveImpl sees the same
        // delta computed here.
        pendingMoves.add(MoveInfo(holder, startX, startY, toX, toY))
        return true
    }

    /**
     * 要以一種或另一種方式設置任何動畫，請將該項目移至待處理列表中
     *
     * @添加動畫之前所需的設置
     *
     * @param holder 動畫目標項目
     *
     * @return 如果動畫即將運行，則為true；如果將立即消除動畫，則返回false。通知事件鏈需要此功能，以便它知道調度程序是否需要完成項目，是否存在需要等待的動畫
     */
    override fun animateRemove(holder: RecyclerView.ViewHolder?): Boolean {
        // Type 2 applies addInterpolator, or the default, and ends running animations. The holder
        // joins pendingAdditions without any view change; runPendingAnimations passes it to
        // prepareAddAnimation, and endAnimations or endAllFor report it with
        // dispatchRemoveFinished.
        prepareAnimation(holder, 2)
        holder?.let { pendingAdditions.add(holder) }
        return true
    }

    /**
     * Runs the runnable on the view's animation timing after delay milliseconds; subclasses may
     * override it to schedule the addition batch differently.
     */
    open fun postAdditionRunnable(itemView: View, runnable: Runnable, delay: Long) = ViewCompat.postOnAnimationDelayed(itemView, runnable, delay)

    /**
     * Starts the animation for one holder of a batch built from pendingRemovals; runAddAnimations
     * calls it for each holder when the batch runs.
     */
    abstract fun animateAddImpl(holder: RecyclerView.ViewHolder)

    /**
     * Animates both sides of a change over getChangeDuration(): the old view slides by toX - fromX
     * and toY - fromY while fading to 0, and the new view slides from the offset animateChange
     * gave it back to 0 while fading in. Each end listener restores alpha 1 and zero translation,
     * calls dispatchChangeFinished with true for the old view, and drops its holder from
     * changeAnimations. The interpolator that prepareAnimation set stays on each view's
     * ViewPropertyAnimator.
     */
    open fun animateChangeImpl(changeInfo: ChangeInfo) {
        val holder = changeInfo.oldHolder
        val view = holder?.itemView
        val newHolder = changeInfo.newHolder
        val newView = newHolder?.itemView
        if (holder != null && view != null) {
            val oldViewAnim = view.animate().setDuration(getChangeDuration())
            // Registered before start so isRunning() counts it as running until onAnimationEnd removes it.
            changeAnimations.add(changeInfo.oldHolder)
            oldViewAnim.translationX((changeInfo.toX - changeInfo.fromX).toFloat())
            oldViewAnim.translationY((changeInfo.toY - changeInfo.fromY).toFloat())
            oldViewAnim.alpha(0f).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animator: Animator) {
                    dispatchChangeStarting(changeInfo.oldHolder, true)
                }

                override fun onAnimationEnd(animator: Animator) {
                    // view.animate() hands back the same ViewPropertyAnimator every time, so the
                    // listener is removed to keep it from firing on the view's next animation.
                    oldViewAnim.setListener(null)
                    // Restored so the recycled view is visible and in place again after being
                    // faded out and shifted.
                    view.alpha = 1f
                    view.translationX = 0f
                    view.translationY = 0f
                    dispatchChangeFinished(changeInfo.oldHolder, true)
                    changeAnimations.remove(changeInfo.oldHolder)
                    // Called after the holder is removed so isRunning() can turn false and dispatchAnimationsFinished() be reached.
                    dispatchFinishedWhenDone()
                }
            }).start()
        }
        if (newHolder != null && newView != null) {
            val newViewAnimation = newView.animate()
            // Registered before start, like the old holder, so isRunning() stays true until this
            // end listener runs.
            changeAnimations.add(changeInfo.newHolder)
            newViewAnimation.translationX(0f).translationY(0f).setDuration(getChangeDuration()).alpha(1f).
            setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animator: Animator) {
                    dispatchChangeStarting(changeInfo.newHolder, false)
                }

                override fun onAnimationEnd(animator: Animator) {
                    newViewAnimation.setListener(null)
                    newView.alpha = 1f
                    newView.translationX = 0f
                    newView.translationY = 0f
                    dispatchChangeFinished(changeInfo.newHolder, false)
                    changeAnimations.remove(changeInfo.newHolder)
                    dispatchFinishedWhenDone()
                }
            }).start()
        }
    }

    /**
     * Slides the view back to zero translation on each axis that moved, since animateMove had
     * offset it by the negative delta. view.animate() hands back one ViewPropertyAnimator, so the
     * axis calls and the duration and listener set on animation all configure the same animation.
     */
    open fun animateMoveImpl(holder: RecyclerView.ViewHolder?, fromX: Int, fromY: Int, toX: Int, toY: Int) {
        val view = holder?.itemView
        val deltaX = toX - fromX
        val deltaY = toY - fromY
        if (deltaX != 0 && view != null) view.animate()?.translationX(0f)
        if (deltaY != 0 && view != null) view.animate().translationY(0f)
        val animation = view?.animate()
        // Registered before start so isRunning() reports it running until onAnimationEnd.
        moveAnimations.add(holder)
        animation?.setDuration(getMoveDuration())?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animator: Animator) {
                dispatchMoveStarting(holder)
            }

            // On cancel, the moved axes snap to 0 so an interrupted move leaves the view at its
            // layout position; onAnimationEnd then does the bookkeeping.
            override fun onAnimationCancel(animator: Animator) {
                if (deltaX != 0) {
                    view?.translationX = 0f
                }
                if (deltaY != 0) {
                    view?.translationY = 0f
                }
            }

            override fun onAnimationEnd(animator: Animator) {
                animation?.setListener(null)
                dispatchMoveFinished(holder)
                moveAnimations.remove(holder)
                dispatchFinishedWhenDone()
            }
        })?.start()
    }

    /**
     * Called by runPendingAnimations for each holder in pendingAdditions just before that list is
     * cleared.
     */
    abstract fun prepareAddAnimation(holder: RecyclerView.ViewHolder)

    /**
     * Posts a change batch with the same timing call as postAdditionRunnable; subclasses may
     * override it.
     */
    open fun postChangeRunnable(itemView: View, runnable: Runnable, delay: Long) = ViewCompat.postOnAnimationDelayed(itemView, runnable, delay)

    /**
     * After this, dispatchPendingAdditions runs addition batches with no delay;
     * dispatchPendingChanges does not read this flag.
     */
    fun disableChangeDelay() {
        changeDelayEnabled = false
    }

    /**
     * Cancels each holder's view animation from the last entry to the first. Move and change end
     * listeners remove their holder from the list being walked, and going backwards keeps those
     * removals from shifting entries still to visit.
     */
    fun cancelAnimations(viewHolders: List<RecyclerView.ViewHolder?>) {
        for (i in viewHolders.size - 1 downTo 0) {
            val holder = viewHolders[i]
            holder?.itemView?.animate()?.cancel()
        }
    }

    /**
     * Returns every transform the animations touch to its neutral value and clears the shared
     * ViewPropertyAnimator's interpolator and start delay. The pivot goes to the centre from the
     * measured size: 300 by 80 gives pivotX 150 and pivotY 40, and a view not yet measured gets
     * pivot 0.
     */
    fun resetView(view: View) {
        view.alpha = 1f
        view.scaleX = 1f
        view.scaleY = 1f
        view.translationX = 0f
        view.translationY = 0f
        view.rotation = 0f
        view.rotationX = 0f
        view.rotationY = 0f
        view.pivotX = view.measuredWidth / 2.toFloat()
        view.pivotY = view.measuredHeight / 2.toFloat()
        val animate = view.animate()
        animate.interpolator = null
        animate.startDelay = 0
    }

    /**
     * Called by every end listener and by endAnimation, so the last one to finish reports the
     * whole animator finished.
     */
    fun dispatchFinishedWhenDone() {
        // dispatchAnimationsFinished() is reached only when nothing is pending, batched or running according to isRunning().
        if (!isRunning()) {
            dispatchAnimationsFinished()
        }
    }

    /**
     * Ends batches 0 to additionBatch - 1 in additionsList without animating: each holder gets
     * alpha 1 and dispatchAddFinished, and an emptied batch leaves additionsList. additionBatch
     * must not exceed additionsList.size; endAnimations passes exactly that size.
     */
    fun endAdditionBatches(additionBatch: Int) {
        for (i in additionBatch - 1 downTo 0) {
            val additions = additionsList[i]
            for (k in additions.size - 1 downTo 0) {
                val holder = additions[k]
                holder.itemView.let {
                    it.alpha = 1f
                    dispatchAddFinished(holder)
                }
                additions.removeAt(k)
                if (additions.isEmpty()) {
                    additionsList.remove(additions)
                }
            }
        }
    }

    /**
     * 查看附加到時，結束視圖支座的所有動畫
     *
     * @param item 要結束動畫的項目
     */
    override fun endAnimation(item: RecyclerView.ViewHolder) {
        // Settles one holder at once: cancelling its view animation lets the end listeners restore
        // the view, endAllFor finishes any queued or batched entry for it, and the running lists
        // drop it. dispatchFinishedWhenDone then reports the animator finished if nothing else is
        // tracked. prepareAnimation calls this before each new animation of the holder.
        val view = item.itemView
        // this will trigger end callback which should set properties to their target values.
        view.animate().cancel()
        endAllFor(item, view)

        // animations should be ended by the cancel above.
        removeAnimations.remove(item)
        addAnimations.remove(item)
        changeAnimations.remove(item)
        moveAnimations.remove(item)
        dispatchFinishedWhenDone()
    }

    /**
     * Same shape as endAdditionBatches: endChangeInfo resets both views and dispatches their
     * finish callbacks without animating, and an emptied batch leaves changesList.
     */
    fun endChangeBatches(changeBatch: Int) {
        for (i in changeBatch - 1 downTo 0) {
            val changes = changesList[i]
            for (k in changes.size - 1 downTo 0) {
                endChangeInfo(changes[k])
                changes.removeAt(k)
                if (changes.isEmpty()) {
                    changesList.remove(changes)
                }
            }
        }
    }

    /**
     * 確保當調用endAnimations時會觸發項目的所有回調。
     * 由於BaseItemAnimator會延遲啟動某些動畫，因此可以在其實際發生之前調用此方法。在那種情況下，確保所有回調都被觸發是機制中的囙難。確保所有事情都會導致叫人頭痛。
     */
    override fun endAnimations() {
        // Pending entries are finished first without animating: moves get zero translation,
        // pendingAdditions holders get dispatchRemoveFinished, and pendingRemovals holders are
        // reset with resetView and get dispatchAddFinished.
        for (i in pendingMoves.size - 1 downTo 0) {
            val item = pendingMoves[i]
            val view = item.holder?.itemView
            view?.run {
                translationY = 0f
                translationX = 0f
            }
            dispatchMoveFinished(item.holder)
            pendingMoves.removeAt(i)
        }

        for (i in pendingAdditions.size - 1 downTo 0) {
            val item = pendingAdditions[i]
            dispatchRemoveFinished(item)
            pendingAdditions.removeAt(i)
        }

        for (i in pendingRemovals.size - 1 downTo 0) {
            val item = pendingRemovals[i]
            item.itemView?.let {
                resetView(it)
                dispatchAddFinished(item)
                pendingRemovals.removeAt(i)
            }
        }

        // endChangeInfo only nulls the holders inside each entry, so the list itself is cleared
        // afterwards in one step.
        for (i in pendingChanges.size - 1 downTo 0) {
            endChangeInfo(pendingChanges[i])
        }

        pendingChanges.clear()
        // Returns without calling dispatchAnimationsFinished() when isRunning() reports nothing left.
        if (!isRunning()) return

        // Batches still waiting for their posted runnable are emptied here; when that runnable
        // later runs it finds an empty batch and starts nothing.
        endMoveBatches(movesList.size)
        endAdditionBatches(additionsList.size)
        endChangeBatches(changesList.size)

        // Cancelling the running animations makes their end listeners finish each holder and
        // remove it from the lists.
        cancelAnimations(removeAnimations)
        cancelAnimations(moveAnimations)
        cancelAnimations(addAnimations)
        cancelAnimations(changeAnimations)

        dispatchAnimationsFinished()
    }

    /**
     * Ends move batches 0 to moveBatch - 1 without animating: each view's translation goes to 0,
     * dispatchMoveFinished is called, and an emptied batch leaves movesList.
     */
    fun endMoveBatches(moveBatch: Int) {
        for (i in moveBatch - 1 downTo 0) {
            val moves = movesList[i]
            for (k in moves.size - 1 downTo 0) {
                val item = moves[k]
                val view = item.holder?.itemView
                view?.run {
                    translationY = 0f
                    translationX = 0f
                }
                dispatchMoveFinished(item.holder)
                moves.removeAt(k)
                if (moves.isEmpty()) {
                    movesList.remove(moves)
                }
            }
        }
    }

    /**
     * Finishes whichever holders are still set; clearChangeHolder nulls each one, so calling this
     * again on the same entry dispatches nothing.
     */
    fun endChangeInfo(item: ChangeInfo) {
        item.oldHolder?.let { clearChangeHolder(item, it) }
        item.newHolder?.let { clearChangeHolder(item, it) }
    }

    /**
     * Returns false and changes nothing when the holder is on neither side, with the newHolder
     * side checked first. Otherwise it nulls that side, restores alpha and translation, and passes
     * newItem as the oldItem argument of dispatchChangeFinished, which is true only when the old
     * side was cleared.
     */
    fun clearChangeHolder(changeInfo: ChangeInfo, holder: RecyclerView.ViewHolder): Boolean {
        var newItem = false
        if (changeInfo.newHolder === holder) {
            changeInfo.newHolder = null
        } else if (changeInfo.oldHolder === holder) {
            changeInfo.oldHolder = null
            newItem = true
        } else {
            return false
        }
        holder.itemView.alpha = 1f
        holder.itemView.translationX = 0f
        holder.itemView.translationY = 0f
        dispatchChangeFinished(holder, newItem)
        return true
    }

    /**
     * 如果当前正在运行动画，则返回true；否则返回false。
     */
    override fun isRunning(): Boolean {
        // True while any of the eleven collections has an entry: four pending lists, three batch
        // lists and four running-holder lists.
        return !pendingRemovals.isEmpty() || !pendingChanges.isEmpty() || !pendingMoves.isEmpty() || !pendingAdditions.isEmpty()
                || !moveAnimations.isEmpty() || !removeAnimations.isEmpty() || !addAnimations.isEmpty() || !changeAnimations.isEmpty()
                || !movesList.isEmpty() || !additionsList.isEmpty() || !changesList.isEmpty()
    }

    /**
     * 确保此ViewHolder的所有动画均已结束，使新的动画能够开始。
     * 由于目标ViewHolder的视图即将被回收，所以“安全”地结束这些动画非常重要。
     */
    fun endAllFor(item: RecyclerView.ViewHolder, view: View) {
        // Finishes every queued or batched entry for the holder without animation, so a view about
        // to be recycled or reanimated keeps no entry that could later start or dispatch. Moves
        // get zero translation and dispatchMoveFinished, changes go through clearChangeHolder,
        // pendingAdditions holders get resetView and dispatchRemoveFinished, and pendingRemovals
        // or batched additions get resetView and dispatchAddFinished.
        for (i in pendingMoves.size - 1 downTo 0) {
            val moveInfo = pendingMoves[i]
            if (moveInfo.holder === item) {
                view.translationY = 0f
                view.translationX = 0f
                dispatchMoveFinished(item)
                pendingMoves.removeAt(i)
            }
        }
        dropFinishedChanges(pendingChanges, item)
        if (pendingAdditions.remove(item)) {
            resetView(view)
            dispatchRemoveFinished(item)
        }
        if (pendingRemovals.remove(item)) {
            resetView(view)
            dispatchAddFinished(item)
        }
        // An emptied change batch is removed by index; the loop runs from the end, so earlier
        // indices stay valid.
        for (i in changesList.size - 1 downTo 0) {
            val changes = changesList[i]
            dropFinishedChanges(changes, item)
            if (changes.isEmpty()) {
                changesList.removeAt(i)
            }
        }
        for (i in movesList.size - 1 downTo 0) {
            val moves = movesList[i]
            for (j in moves.size - 1 downTo 0) {
                val moveInfo = moves[j]
                if (moveInfo.holder === item) {
                    view.translationY = 0f
                    view.translationX = 0f
                    dispatchMoveFinished(item)
                    moves.removeAt(j)
                    if (moves.isEmpty()) {
                        movesList.removeAt(i)
                    }
                    // Only the first match in a batch is finished; the loop then moves on to the
                    // next batch.
                    break
                }
            }
        }
        for (i in additionsList.size - 1 downTo 0) {
            val additions = additionsList[i]
            if (additions.remove(item)) {
                resetView(view)
                dispatchAddFinished(item)
                if (additions.isEmpty()) {
                    additionsList.removeAt(i)
                }
            }
        }
    }

    /**
     * Posts a move batch on the view's animation timing; overridable like the other post methods.
     */
    open fun postMoveRunnable(itemView: View, runnable: Runnable, delay: Long) {
        ViewCompat.postOnAnimationDelayed(itemView, runnable, delay)
    }

    /**
     * 要设置任一组动画，请立即取消此项目的其他动画，因为添加对于避免多个同步动画至关重要
     * 可能需要重新组织的职位。
     *
     * @param holder 正在制作动画的项目
     */
    fun prepareAnimation(holder: RecyclerView.ViewHolder?, animationType: Int) {
        // Filled on first use with the interpolator a fresh ValueAnimator reports, so
        // defaultInterpolator is set from here on.
        if (defaultInterpolator == null) defaultInterpolator = ValueAnimator().interpolator
        val animate = holder?.itemView?.animate()
        // Types 1 to 4 pick the remove, add, move and change interpolator, each falling back to
        // defaultInterpolator; any other type uses the default.
        val interpolator = when (animationType) {
            1 -> removeInterpolator ?: defaultInterpolator
            2 -> addInterpolator ?: defaultInterpolator
            3 -> moveInterpolator ?: defaultInterpolator
            4 -> changeInterpolator ?: defaultInterpolator
            else -> defaultInterpolator
        }
        // Set on the view's ViewPropertyAnimator, which later view.animate() calls return, so the
        // animation started for this holder picks it up.
        animate?.interpolator = interpolator
        // endAnimation then settles any earlier animation or queued entry for the holder before
        // the caller sets up the new one.
        holder?.let { endAnimation(it) }
    }

    /**
     * Moves pendingRemovals into a new batch and runs it through runAddAnimations, at once when
     * none of the three flags is set, otherwise posted on the first holder's view after a delay.
     */
    fun dispatchPendingAdditions(isNotEmptyAdditions: Boolean, isNotEmptyMoves: Boolean, isNotEmptyChanges: Boolean) {
        val additions = ArrayList<RecyclerView.ViewHolder>().apply {
            addAll(pendingRemovals)
        }
        // Registered so isRunning(), endAdditionBatches and endAllFor see the batch until it runs.
        additionsList.add(additions)
        pendingRemovals.clear()
        val animateAddAnimation = Runnable { runAddAnimations(additions, this@BaseItemAnimator) }
        if (isNotEmptyAdditions || isNotEmptyMoves || isNotEmptyChanges) {
            // The first stage's length is getRemoveDuration(), used only when pendingAdditions had
            // items.
            val addDuration = if (isNotEmptyAdditions) getRemoveDuration() else 0L
            val moveDuration = if (isNotEmptyMoves) getMoveDuration() else 0L
            val changeDuration = if (isNotEmptyChanges) getChangeDuration() else 0L
            // If getRemoveDuration() gives 120, getMoveDuration() 250 and getChangeDuration() 300 with all flags set, the delay is 120 +
            // max(250, 300) = 420. With changeDelayEnabled false it is 0.
            val totalDelay = if (changeDelayEnabled) addDuration + max(moveDuration, changeDuration) else 0L
            // runPendingAnimations() calls this only when pendingRemovals is non-empty, so the batch has a first
            // item. Its view only hosts the posted runnable.
            val view = additions[0].itemView
            postAdditionRunnable(view, animateAddAnimation, totalDelay)
        } else {
            animateAddAnimation.run()
        }
    }

    /**
     * Copies pendingMoves into a batch registered in movesList and runs it at once, or posts it on
     * the first move's view when pendingAdditions had items. It must be called only with
     * pendingMoves non-empty, since moves[0] is read.
     */
    fun dispatchPendingMoves(isNotEmptyAdditions: Boolean) {
        val moves = ArrayList<MoveInfo>().apply {
            addAll(pendingMoves)
        }
        movesList.add(moves)
        pendingMoves.clear()
        val mover = Runnable { runMoveAnimations(moves, this@BaseItemAnimator) }
        if (isNotEmptyAdditions) {
            val view = moves[0].holder?.itemView
            view?.let { postMoveRunnable(it, mover, if (moveDelayEnabled) getRemoveDuration() else 0L) }
        } else {
            mover.run()
        }
    }

    /**
     * Works like dispatchPendingMoves for changes, except the posted delay is always
     * getRemoveDuration() and the runnable is hosted on the first entry's old view.
     */
    fun dispatchPendingChanges(isNotEmptyAdditions: Boolean) {
        val changes = ArrayList<ChangeInfo>().apply {
            addAll(pendingChanges)
        }
        changesList.add(changes)
        pendingChanges.clear()
        val changer = Runnable { runChangeAnimations(changes, this@BaseItemAnimator) }
        if (isNotEmptyAdditions) {
            val view = changes[0].oldHolder?.itemView
            view?.let { postChangeRunnable(it, changer, getRemoveDuration()) }
        } else {
            changer.run()
        }
    }

    /**
     * 启动待处理的动画
     */
    override fun runPendingAnimations() {
        // The four flags are read before any list is cleared, because the dispatch methods below
        // clear the lists they copy and still need to know what else was queued.
        val isNotEmptyAdditions = pendingAdditions.isNotEmpty()
        val isNotEmptyMoves = pendingMoves.isNotEmpty()
        val isNotEmptyChanges = pendingChanges.isNotEmpty()
        val isNotEmptyDeletions = pendingRemovals.isNotEmpty()
        if (!isNotEmptyAdditions && !isNotEmptyMoves && !isNotEmptyDeletions && !isNotEmptyChanges) {
            return
        }
        // Next, add stuff
        for (holder in pendingAdditions) {
            prepareAddAnimation(holder)
        }
        pendingAdditions.clear()
        // Next, change stuff, to run in parallel with move animations
        if (isNotEmptyMoves) {
            dispatchPendingMoves(isNotEmptyAdditions)
        }
        if (isNotEmptyChanges) {
            dispatchPendingChanges(isNotEmptyAdditions)
        }
        // Next, remove stuff
        if (isNotEmptyDeletions) {
            dispatchPendingAdditions(isNotEmptyAdditions, isNotEmptyMoves, isNotEmptyChanges)
        }
    }

    /**
     * Kotlin builds equals and hashCode from the primary constructor only, so two ChangeInfo with
     * the same holders are equal whatever their coordinates; list removal by object relies on
     * that.
     */
    data class ChangeInfo(var oldHolder: RecyclerView.ViewHolder?, var newHolder: RecyclerView.ViewHolder?) {
        var fromX = 0
        var fromY = 0
        var toX = 0
        var toY = 0

        /**
         * Used by animateChange; animateChangeImpl turns these layout positions into the old
         * view's slide distance.
         */
        constructor(oldHolder: RecyclerView.ViewHolder?, newHolder: RecyclerView.ViewHolder?, fromX: Int, fromY: Int, toX: Int, toY: Int)
                : this(oldHolder, newHolder) {
            this.fromX = fromX
            this.fromY = fromY
            this.toX = toX
            this.toY = toY
        }

        /**
         * Overridden so the text shows the coordinates, which the generated toString would leave
         * out.
         */
        override fun toString(): String {
            return "ChangeInfo{oldHolder=$oldHolder, newHolder=$newHolder, fromX=$fromX, fromY=$fromY, toX=$toX, toY=$toY}"
        }
    }

    /**
     * fromX and fromY already include the view's translation when it was queued, as computed in
     * animateMove.
     */
    data class MoveInfo(var holder: RecyclerView.ViewHolder?, var fromX: Int, var fromY: Int, var toX: Int, var toY: Int)

    companion object {
        /**
         * The batch is emptied and dropped from additionsList so isRunning() no longer counts it.
         */
        fun runAddAnimations(additions: ArrayList<RecyclerView.ViewHolder>, animator: BaseItemAnimator) {
            // Runs on the batch object that dispatchPendingAdditions registered, so if
            // endAdditionBatches or endAllFor emptied it first, no holder is animated here.
            for (i in additions.indices) {
                animator.animateAddImpl(additions[i])
            }
            additions.clear()
            animator.additionsList.remove(additions)
        }

        fun runChangeAnimations(changes: ArrayList<ChangeInfo>, animator: BaseItemAnimator) {
            // Starts each change through the overridable animateChangeImpl, then empties the batch
            // and removes it from changesList; the holders stay tracked in changeAnimations.
            for (i in changes.indices) {
                animator.animateChangeImpl(changes[i])
            }
            changes.clear()
            animator.changesList.remove(changes)
        }

        fun runMoveAnimations(moves: ArrayList<MoveInfo>, animator: BaseItemAnimator) {
            // Each MoveInfo's start and target go to animateMoveImpl, which registers the holder
            // in moveAnimations before the batch is dropped from movesList.
            for (moveInfo in moves) {
                animator.animateMoveImpl(moveInfo.holder, moveInfo.fromX, moveInfo.fromY, moveInfo.toX, moveInfo.toY)
            }
            moves.clear()
            animator.movesList.remove(moves)
        }
    }
}
