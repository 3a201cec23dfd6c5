/*
 * Draws and animates a group of floating snapshots of the selected views, either gathering them
 * from their screen places toward a centre point or sending them back from it. updateViews stores
 * the views and calls refreshItems, which wraps each view in a DragItem and sets its start and
 * target positions, scale, alpha, rotation and corner radius. applyItemStyle then starts that
 * item's springs. Each spring's update callback copies its value into the item and invalidates the
 * view, and onDraw paints every item from those values. End callbacks go through checkGroupState,
 * which counts settled items in the shared currentIndex and calls the DragEndListener when the
 * count reaches the list size; moveItems and resetItems retarget the springs later.
 */
package com.velvatra.common.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.dynamicanimation.animation.FloatValueHolder
import com.velvatra.common.ColorRes
import com.velvatra.common.DimenRes
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ResourceUtils
import com.oplus.dropdrag.SelectionTracker
import physics.PhysicsAnimation
import physics.SpringPhysicsAnimation
import physics.SpringPhysicsForce
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * centerX and centerY are the point the items gather around; layoutType is only read once, in
 * init, to choose layoutMode.
 */
class SelectDragItemViewParent(
    context: Context,
    private val centerX: Float,
    private val centerY: Float,
    private var listener: DragEndListener? = null,
    private var layoutType: SelectionTracker.LAYOUT_TYPE?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : View(context, attrs, defStyleAttr) {
    /**
     * Views to draw, in draw order; refreshItems may move the dragged view to the end. Its size is
     * the count checkGroupState waits for.
     */
    private var selectedViews: ArrayList<View>? = null
    /**
     * One DragItem per entry of selectedViews, cleared and rebuilt by every refreshItems call.
     */
    private var itemStates: ArrayList<DragItem>? = null
    /**
     * Size of the list passed to updateViews and handed to DragUtils.computeShadowSize; it can
     * differ from selectedViews.size when refreshItems appends the dragged view.
     */
    private var selectedCount: Int = 0
    /**
     * Shared by all items: checkGroupState raises it when an end callback finds its item idle, and
     * resets it to 0 once it equals selectedViews.size.
     */
    private var currentIndex: Int = 0
    /**
     * True when updateViews got mode 0; picks prepareDragItem over prepareNormalItem and the reset
     * animation in applyItemStyle.
     */
    var drag: Boolean = false
    /**
     * Corner radius target. prepareDragItem replaces it with 20f for layoutMode 7, and that value
     * then stays for later items, new radius springs and moveItems.
     */
    private var dimen4dp: Float = ResourceUtils.resources2.getDimension(DimenRes.dimen_4dp)

    /**
     * Animated state of one snapshot: position, scale, alpha, rotation and radius, each driven by
     * a spring whose update callback copies the value here and redraws the outer view.
     */
    inner class DragItem(val itemView: View) {
        // Never attached or shown; it only gives the scale, alpha and rotation springs a property
        // to animate, and their listeners read the values back.
        private val probeView: View = View(context)
        var scaleX: Float = 0f
            private set
        var scaleY: Float = 0f
            private set
        var offsetX: Float = 0f
            private set
        var offsetY: Float = 0f
            private set
        var startX: Float = 0f // 初始x坐标
            private set
        var startY: Float = 0f // 初始y坐标
            private set
        private var x: Float = 0f
        private var y: Float = 0f
        // Distance from start to target, set in setDeltaPosition; updateAdsorption turns its
        // length into the adsorption response.
        private var deltaX: Float = 0f
        private var deltaY: Float = 0f
        var targetScale: Float = 0f
            private set
        // These holders are built while startX and startY are still 0, so the real start values
        // come from setStartPosition.
        private val springX: FloatValueHolder = FloatValueHolder(startX)
        private val springY: FloatValueHolder = FloatValueHolder(startY)
        // Fling springs move position with xForce and yForce once updateAdsorption installs them;
        // the adsorb pair below uses the distance-scaled forces and runs only at the start of the
        // reset animation.
        private val xFling: SpringPhysicsAnimation = SpringPhysicsAnimation(springX)
        private val yFling: SpringPhysicsAnimation = SpringPhysicsAnimation(springY)
        private val xForce: SpringPhysicsForce = SpringPhysicsForce()
        private val yForce: SpringPhysicsForce = SpringPhysicsForce()
        private val springYAlt: FloatValueHolder = FloatValueHolder(startY)
        private val springXAlt: FloatValueHolder = FloatValueHolder(startX)
        private val adsorbXForce: SpringPhysicsForce = SpringPhysicsForce()
        private val adsorbYForce: SpringPhysicsForce = SpringPhysicsForce()
        private val xAdsorb: SpringPhysicsAnimation = SpringPhysicsAnimation(springXAlt)
        private val yAdsorb: SpringPhysicsAnimation = SpringPhysicsAnimation(springYAlt)
        var alpha: Float = 0f
            private set
        // Current scale for drawing: index 0 is X, index 1 is Y.
        val scale: FloatArray = FloatArray(2)
        var rotation: Float = 0f
            private set
        var radius: Float = 0f
            private set

        // Built while the scaleX and scaleY fields are still 0; computeScale and updateAdsorption
        // set the real final positions.
        private val scaleXAnim: SpringPhysicsAnimation =
            SpringPhysicsAnimation(probeView, PhysicsAnimation.SCALE_X, scaleX)
        private val scaleYAnim: SpringPhysicsAnimation =
            SpringPhysicsAnimation(probeView, PhysicsAnimation.SCALE_Y, scaleY)
        private val alphaAnim: SpringPhysicsAnimation =
            SpringPhysicsAnimation(probeView, PhysicsAnimation.ALPHA, 0.85f)
        private val rotationAnim: SpringPhysicsAnimation =
            SpringPhysicsAnimation(probeView, PhysicsAnimation.ROTATION, 2f)
        // Animates a plain value holder that starts at whatever dimen4dp holds when the item is
        // created.
        private val radiusAnim: SpringPhysicsAnimation =
            SpringPhysicsAnimation(FloatValueHolder(dimen4dp))

        // Top-left corner used for drawing. The list starts empty (2 is only its capacity), so
        // setStartPosition must run before drawItem, setPosition or the reset paths read index 0
        // or 1.
        val position = ArrayList<Float>(2)
        // Set by the three start methods to one of the companion constants; picks the running
        // check in checkGroupState.
        private var state: Int = 0
        // Second phase of startResetAnimation: stops the adsorb springs, starts the fling springs
        // from where adsorption left position, and restarts scale and rotation.
        private val resetAction = {
            yAdsorb.cancel()
            xAdsorb.cancel()
            xFling.setStartValue(position[0])
            yFling.setStartValue(position[1])
            scaleXAnim.start()
            scaleYAnim.start()
            xFling.start()
            yFling.start()
            rotationAnim.start()
        }
        // Kept as one instance so resetPosition can remove the pending post.
        private val resetRunnable = Runnable { resetAction.invoke() }

        var dragBitmap: Bitmap? = null
            private set
        private var width: Int = 0
        private var height: Int = 0

        // Measures the view with EXACTLY specs at its current size so measuredWidth and
        // measuredHeight, read by computeScale, match width and height. Only a ViewGroup gets a
        // bitmap; other views are drawn as the rounded rectangles alone.
        init {
            this.itemView.measure(
                View.MeasureSpec.makeMeasureSpec(
                    itemView.getWidth(),
                    View.MeasureSpec.EXACTLY
                ), View.MeasureSpec.makeMeasureSpec(
                    itemView.getHeight(),
                    View.MeasureSpec.EXACTLY
                )
            )
            this.width = itemView.width
            this.height = itemView.height
            this.bindAllCallbacks()
            if (itemView is ViewGroup) {
                dragBitmap = DragUtils.captureViewGroup(itemView, itemView)
            }
        }


        // Scale is shadow size from DragUtils divided by the measured size; a 240 px shadow for a
        // 480 px wide view gives 0.5. It also sets both scale springs' final positions. With a
        // measured size of 0 the Double division gives infinity or NaN.
        fun computeScale(): Pair<Float, Float> {
            val widthSpec = View.MeasureSpec.makeMeasureSpec(
                itemView.getWidth(),
                View.MeasureSpec.EXACTLY
            )
            val heightSpec = View.MeasureSpec.makeMeasureSpec(
                itemView.getHeight(),
                View.MeasureSpec.EXACTLY
            )
            val pair = DragUtils.computeShadowSize(
                layoutMode,
                selectedCount,
                itemView.measuredWidth,
                itemView.measuredHeight,
                context
            )
            val shadowWidth = pair.first
            val shadowHeight = pair.second
            this.scaleX = (shadowWidth / itemView.measuredWidth.toDouble()).toFloat()
            this.scaleY = (shadowHeight / itemView.measuredHeight.toDouble()).toFloat()
            scaleXAnim.getSpring().setFinalPosition(this.scaleX)
            scaleYAnim.getSpring().setFinalPosition(this.scaleY)
            return Pair(this.scaleX, this.scaleY)
        }

        // Every end listener calls this. The post runs the checks on the main looper after the end
        // callback returns. Each callback that finds the item idle adds one to currentIndex; when
        // it equals the list size it goes back to 0 and the listener is told.
        fun checkGroupState() {
            handler.post {
                // State 9 checks all springs including adsorption, 7 all but adsorption, 6 all but
                // adsorption and rotation; any other state counts at once.
                val hasNextState = when (state) {
                    DRAG_ANIMATION_FINISHED -> !isDragAnimating()
                    DRAG_ANIMATION_START -> !isSettling()
                    ACTIVE_ANIMATION_FINISHED -> !isAnimating()
                    else -> true
                }
                if (hasNextState) {
                    currentIndex++
                }
                if (currentIndex == selectedViews?.size) {
                    currentIndex = 0
                    notifyDragEnd()
                }
            }
        }

        fun bindAlphaCallbacks() {
            alphaAnim.addUpdateListener { _, value, _ ->
                FileManagerLog.debugWithTag(
                    TAG,
                    "alphaAnimation value is $value"
                )
                // Read by drawItem as the layer alpha.
                alpha = value
                invalidate()
            }
            alphaAnim.addEndListener { _, _, _, _ ->
                checkGroupState()
            }
        }

        // Sets bounce 0 and the given response on the scale pair, alpha, rotation and radius
        // springs; applyItemStyle supplies the four values.
        fun setStartValues(
            scale: Float,
            alpha: Float,
            rotation: Float,
            radius: Float
        ) {
            scaleXAnim.getSpring().setBounce(0.0f)
            scaleXAnim.getSpring().setResponse(scale)
            scaleYAnim.getSpring().setBounce(0.0f)
            scaleYAnim.getSpring().setResponse(scale)
            alphaAnim.getSpring().setBounce(0.0f)
            alphaAnim.getSpring().setResponse(alpha)
            rotationAnim.getSpring().setBounce(0.0f)
            rotationAnim.getSpring().setResponse(rotation)
            radiusAnim.getSpring().setBounce(0.0f)
            radiusAnim.getSpring().setResponse(radius)
        }

        // Check used for ACTIVE_ANIMATION_FINISHED; startSettleAnimation does not start rotation,
        // so rotation is left out.
        fun isAnimating(): Boolean {
            return scaleXAnim.isRunning() || scaleYAnim.isRunning() || alphaAnim.isRunning() ||
                    radiusAnim.isRunning() || xFling.isRunning() || yFling.isRunning()
        }

        // Starts alpha, radius and the adsorption pull now. After 350 ms resetRunnable hands
        // position over to the fling springs, unless resetPosition removes it first.
        fun startResetAnimation() {
            state = DRAG_ANIMATION_FINISHED
            alphaAnim.start()
            radiusAnim.start()
            yAdsorb.start()
            xAdsorb.start()
            handler.postDelayed(resetRunnable, 350L)
        }

        // Starts every spring except the adsorb pair; position moves from the fling springs'
        // current start values.
        fun startDragAnimation() {
            state = DRAG_ANIMATION_START
            scaleXAnim.start()
            scaleYAnim.start()
            alphaAnim.start()
            radiusAnim.start()
            rotationAnim.start()
            xFling.start()
            yFling.start()
        }

        // Cancels the pending handover and any adsorption, then springs position from its current
        // value to (newX, newY).
        fun resetPosition(newX: Float, newY: Float) {
            handler.removeCallbacks(resetRunnable)
            this.x = newX
            this.y = newY
            xAdsorb.cancel()
            yAdsorb.cancel()
            xFling.setStartValue(position[0])
            yFling.setStartValue(position[1])
            xFling.animateToFinalPosition(newX)
            yFling.animateToFinalPosition(newY)
        }


        // Same as startDragAnimation without rotation, with the fling springs restarted from the
        // current position.
        fun startSettleAnimation() {
            state = ACTIVE_ANIMATION_FINISHED
            scaleXAnim.start()
            scaleYAnim.start()
            alphaAnim.start()
            radiusAnim.start()
            xFling.setStartValue(position[0])
            yFling.setStartValue(position[1])
            xFling.start()
            yFling.start()
        }

        // Start values are reset only when both fling springs are idle, so a running spring
        // carries on from its current value instead of jumping back. Afterwards both fling springs
        // get bounce 0 and response 0.2.
        fun setPosition(newX: Float, newY: Float) {
            this.x = newX
            this.y = newY
            xAdsorb.cancel()
            yAdsorb.cancel()
            if (!xFling.isRunning() && !yFling.isRunning()) {
                xFling.setStartValue(position[0])
                yFling.setStartValue(position[1])
            }
            xFling.animateToFinalPosition(newX)
            yFling.animateToFinalPosition(newY)
            xFling.getSpring().setBounce(0f)
            xFling.getSpring().setResponse(0.2f)
            yFling.getSpring().setBounce(0f)
            yFling.getSpring().setResponse(0.2f)
        }

        // Check used for DRAG_ANIMATION_FINISHED, the only state that starts the adsorb springs.
        fun isDragAnimating(): Boolean {
            return scaleXAnim.isRunning() || scaleYAnim.isRunning() || alphaAnim.isRunning() ||
                    yAdsorb.isRunning() || xAdsorb.isRunning() || radiusAnim.isRunning() ||
                    xFling.isRunning() || yFling.isRunning() || rotationAnim.isRunning()
        }

        // Arguments map by position: first to scale X, second to scale Y, third to alpha, fourth
        // to radius, fifth to rotation. Rotation is retargeted only when it differs from
        // targetScale, so moveItems, which passes targetScale, leaves rotation where it is.
        fun setAnimationTargets(
            scale: Float,
            alpha: Float,
            scale2: Float,
            radius: Float,
            rotation: Float
        ) {
            scaleXAnim.animateToFinalPosition(scale)
            scaleYAnim.animateToFinalPosition(alpha)
            alphaAnim.animateToFinalPosition(scale2)
            radiusAnim.animateToFinalPosition(radius)
            if (rotation != targetScale) {
                rotationAnim.animateToFinalPosition(rotation)
            }
        }

        // Check used for DRAG_ANIMATION_START; it covers every spring that startDragAnimation
        // starts.
        fun isSettling(): Boolean {
            return scaleXAnim.isRunning() || scaleYAnim.isRunning() || alphaAnim.isRunning() ||
                    radiusAnim.isRunning() || xFling.isRunning() || yFling.isRunning() || rotationAnim.isRunning()
        }

        fun bindRadiusCallbacks() {
            radiusAnim.addUpdateListener { _, value, _ ->
                FileManagerLog.debugWithTag(
                    TAG,
                    "radiusAnimation value is $value"
                )
                radius = value
                invalidate()
            }
            radiusAnim.addEndListener { _, _, _, _ ->
                checkGroupState()
            }
        }

        fun bindRotationCallbacks() {
            rotationAnim.addUpdateListener { _, value, _ ->
                FileManagerLog.debugWithTag(
                    TAG,
                    "rotationAnimation value is $value"
                )
                rotation = value
                invalidate()
            }
            rotationAnim.addEndListener { _, _, _, _ ->
                checkGroupState()
            }
        }

        // The adsorb springs write the same position slots as the fling springs;
        // startResetAnimation, resetAction and resetPosition cancel one pair before starting the
        // other.
        fun bindAdsorptionCallbacks() {
            yAdsorb.addUpdateListener { _, value, _ ->
                FileManagerLog.debugWithTag(
                    TAG,
                    "adsorptionAnimationY value is $value"
                )
                position[1] = value
                invalidate()
            }
            xAdsorb.addUpdateListener { _, value, _ ->
                FileManagerLog.debugWithTag(
                    TAG,
                    "adsorptionAnimationX value is $value"
                )
                position[0] = value
                invalidate()
            }
            xAdsorb.addEndListener { _, _, _, _ ->
                checkGroupState()
            }
            yAdsorb.addEndListener { _, _, _, _ ->
                checkGroupState()
            }
        }

        // init calls this once per item, before any spring starts.
        fun bindAllCallbacks() {
            bindGroupCallbacks()
            bindAdsorptionCallbacks()
            bindScaleCallbacks()
            bindRotationCallbacks()
            bindAlphaCallbacks()
            bindRadiusCallbacks()
        }

        // Appends to position, so only the first call sets the drawn position. It also makes this
        // point the start of both fling and adsorb springs.
        fun setStartPosition(startX: Float, startY: Float) {
            this.startX = startX
            this.startY = startY
            position.add(startX)
            position.add(startY)
            xFling.setStartValue(startX)
            yFling.setStartValue(startY)
            yAdsorb.setStartValue(startY)
            xAdsorb.setStartValue(startX)
        }

        // Copies the scale pair into scale so the first frame draws it before any spring update
        // arrives.
        fun setScaleValues(
            scaleX: Float,
            scaleY: Float,
            alpha: Float,
            rotation: Float,
            radius: Float
        ) {
            scale[0] = scaleX
            scale[1] = scaleY
            scaleXAnim.setStartValue(scaleX)
            scaleYAnim.setStartValue(scaleY)
            alphaAnim.setStartValue(alpha)
            rotationAnim.setStartValue(rotation)
            radiusAnim.setStartValue(radius)
        }

        // Offsets come from computeAdsorption and are 0 on a fresh item. moveItems adds them to
        // every later target.
        fun setOffset(offsetX: Float, offsetY: Float) {
            this.offsetX = offsetX
            this.offsetY = offsetY
        }

        fun bindGroupCallbacks() {
            xFling.addUpdateListener { _, value, _ ->
                FileManagerLog.debugWithTag(
                    TAG,
                    "groupAnimationX value is $value"
                )
                position[0] = value
                invalidate()
            }
            yFling.addUpdateListener { _, value, _ ->
                FileManagerLog.debugWithTag(
                    TAG,
                    "groupAnimationY value is $value"
                )
                position[1] = value
                invalidate()
            }
            xFling.addEndListener { _, _, _, _ ->
                checkGroupState()
            }
            yFling.addEndListener { _, _, _, _ ->
                checkGroupState()
            }
        }

        // Bounce 0.2 with the given response for the fling forces; updateAdsorption installs these
        // forces on the fling springs.
        fun setDragForce(strength: Float) {
            this.xForce.setBounce(0.2f)
            this.xForce.setResponse(strength)
            this.yForce.setBounce(0.2f)
            this.yForce.setResponse(strength)
        }

        // Makes the target the final position of both adsorb and both fling forces. Run it after
        // setStartPosition so the delta is right, and before updateAdsorption, which reads the
        // delta.
        fun setDeltaPosition(targetX: Float, targetY: Float) {
            this.x = targetX
            this.y = targetY
            this.deltaX = targetX - this.startX
            this.deltaY = targetY - this.startY
            this.adsorbYForce.setFinalPosition(targetY)
            this.adsorbXForce.setFinalPosition(targetX)
            this.xForce.setFinalPosition(targetX)
            this.yForce.setFinalPosition(targetY)
        }

        // Arguments map by position to the final values of scale X, scale Y, alpha, radius and
        // rotation; the rotation target is also kept in targetScale.
        fun updateAdsorption(
            scale: Float,
            alpha: Float,
            radius: Float,
            rotation: Float,
            targetScale: Float
        ) {
            this.targetScale = targetScale
            scaleXAnim.getSpring().setFinalPosition(scale)
            scaleYAnim.getSpring().setFinalPosition(alpha)
            alphaAnim.getSpring().setFinalPosition(radius)
            radiusAnim.getSpring().setFinalPosition(rotation)
            rotationAnim.getSpring().setFinalPosition(targetScale)
            val hypotenuse: Double = sqrt(
                (deltaX.toDouble().pow(2.0)
                        + deltaY.toDouble().pow(2.0))
            )
            // Response grows with distance and stops at 50. With a 600 px maximum, a 300 by 400
            // move has length 500 and gives about 41.7; anything past 600 gives 50.
            val response =
                if (hypotenuse > adsorptionMaxValue.toDouble()) 50.0f else 50.0f * (hypotenuse.toFloat() / adsorptionMaxValue)
            adsorbYForce.setResponse(response)
            adsorbXForce.setResponse(response)
            xFling.setSpring(xForce)
            yFling.setSpring(yForce)
            yAdsorb.setSpring(adsorbYForce)
            xAdsorb.setSpring(adsorbXForce)
            FileManagerLog.debugWithTag(
                "hypotenuseValue",
                "adsorptionForceY hypotenuseValue is $hypotenuse response is $response"
            )
        }

        fun bindScaleCallbacks() {
            // Scale values go into scale for drawItem.
            scaleXAnim.addUpdateListener { _, value, _ ->
                FileManagerLog.debugWithTag(TAG, "scaleXAnimation value is $value");
                scale[0] = value;
                invalidate();
            }
            scaleYAnim.addUpdateListener { _, value, _ ->
                FileManagerLog.debugWithTag(TAG, "scaleYAnimation value is $value");
                scale[1] = value;
                invalidate();
            }
            scaleYAnim.addEndListener { _, _, _, _ ->
                checkGroupState();
            }
            scaleXAnim.addEndListener { _, _, _, _ ->
                checkGroupState();
            }
        }
    }


    /**
     * Called each time the shared count of settled items reaches the number of views in
     * selectedViews.
     */
    interface DragEndListener {
        fun onDragEnd();
    }

    /**
     * Main-looper handler for the checkGroupState posts and the delayed reset handover.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Distance in px at which the adsorption response reaches its cap of 50.
     */
    private val adsorptionMaxValue =
        context.resources.getDimensionPixelOffset(DimenRes.drag_item_adsorption_animation_max_value)
    private var dimen3dp =
        context.resources.getDimensionPixelOffset(DimenRes.dimen_3dp).toFloat()
    private var dimen2dp =
        context.resources.getDimensionPixelOffset(DimenRes.dimen_2dp).toFloat()
    private val shadowPaint: Paint
    private val backgroundPaint: Paint
    /**
     * 8 for LIST layouts, 7 otherwise; passed to computeShadowSize and picks the 20f radius.
     */
    private var layoutMode: Int = 0

    companion object {
        private const val TAG = "SelectDragItemViewParent"
        /**
         * Values of DragItem.state, used only to pick the check in checkGroupState.
         */
        const val DRAG_ANIMATION_START = 7
        const val DRAG_ANIMATION_FINISHED = 9
        const val ACTIVE_ANIMATION_FINISHED = 6
    }

    init {
        shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        shadowPaint.setAntiAlias(true)
        shadowPaint.setStyle(Paint.Style.FILL)
        shadowPaint.setColor(getContext().getColor(ColorRes.drag_shadow_item_single_background))
        // Blur of 10dp with the shadow moved 10 px down.
        shadowPaint.setShadowLayer(
            context.resources.getDimensionPixelOffset(DimenRes.dimen_10dp).toFloat(),
            0f,
            10f,
            context.resources.getColor(ColorRes.drag_shadow_item_whole_shadow_color)
        )
        // The whole view is drawn through a hardware layer that uses shadowPaint.
        setLayerType(LAYER_TYPE_HARDWARE, shadowPaint);

        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        backgroundPaint.setAntiAlias(true)
        backgroundPaint.setStyle(Paint.Style.FILL)
        backgroundPaint.setColor(getContext().getColor(ColorRes.drag_shadow_item_single_background))
        // Keeps forced dark mode from recolouring what this view draws.
        this.isForceDarkAllowed = false;
        this.layoutMode = if (this.layoutType == SelectionTracker.LAYOUT_TYPE.LIST) 8 else 7
    }

    /**
     * mode 0 gathers items toward the centre; any other value sends them back to their places. The
     * given list is copied into selectedViews.
     */
    fun updateViews(viewList: ArrayList<View>, mode: Int) {
        this.drag = mode == 0;
        this.selectedCount = viewList.size;
        if (this.selectedViews == null) {
            this.selectedViews = ArrayList();
        }
        if (this.itemStates == null) {
            this.itemStates = ArrayList();
        }
        selectedViews?.clear();
        selectedViews?.addAll(viewList);
        if (selectedViews != null) {
            refreshItems();
        }
    }

    /**
     * Returns (rotation in degrees, x offset, y offset). Index 0 stays flat at the centre. Even
     * indexes tilt -2 and shift right 3dp and up 3dp; odd ones tilt 2 and shift left 2dp and up
     * 3dp. The last index then uses the even pattern if lastIndex is 2 or more, else the odd one.
     * With lastIndex 3, index 3 changes from (2, -2dp, -3dp) to (-2, 3dp, -3dp).
     */
    fun computeAdsorption(index: Int, lastIndex: Int): Triple<Float, Float, Float> {
        var angle = 0.0f
        var dx = 0.0f
        var dy = 0.0f

        when (index) {
            0 -> {
                angle = 0.0f
                dx = 0.0f
                dy = 0.0f
            }

            else -> {
                when (index % 2) {
                    0 -> {
                        dx = this.dimen3dp
                        dy = -dx
                        angle = -2.0f
                    }

                    1 -> {
                        dx = -this.dimen2dp
                        dy = -this.dimen3dp
                        angle = 2.0f
                    }
                }
                when {
                    (lastIndex >= 2) && (index == lastIndex) -> {
                        angle = -2.0f
                        dx = this.dimen3dp
                        dy = -dx
                    }

                    (lastIndex >= 1) && (index == lastIndex) -> {
                        angle = 2.0f
                        dx = -this.dimen2dp
                        dy = -this.dimen3dp
                    }
                }
            }
        }
        return Triple(angle, dx, dy)
    }

    /**
     * Sends every item back to its start position with full scale and alpha and radius 0.
     */
    fun resetItems() {
        this.itemStates?.apply {
            forEach {
                it.setAnimationTargets(1.0f, 1.0f, 1.0f, 0.0f, 0.0f)
                it.resetPosition(it.startX, it.startY)
            }
        }
    }

    /**
     * Moving the dragged view to the end gives it the last index and draws it on top. If it was
     * not in the list, add appends it anyway and the list grows by one.
     */
    fun refreshItems() {
        this.itemStates?.clear()
        val draggedView = DragUtils.getDragView()?.get()
        if (this.drag && draggedView != null) {
            selectedViews?.remove(draggedView)
            selectedViews?.add(draggedView)
        }
        this.selectedViews?.apply {
            var index = 0
            // Taken after the reorder, so the dragged view gets the last-index pose.
            val lastIndex = size - 1
            selectedViews?.forEach {
                val locationIntArray = IntArray(2)
                it.getLocationOnScreen(locationIntArray)
                val dragItem = DragItem(it)
                if (drag) {
                    prepareDragItem(dragItem, index, lastIndex, locationIntArray, it)
                    // index only advances in drag mode; return mode does not use stacking offsets.
                    index++
                } else {
                    prepareNormalItem(dragItem, it, locationIntArray)
                }
                // The real view is dimmed while its snapshot is drawn here.
                it.setAlpha(0.3f)
                itemStates?.add(dragItem)
                // Starts the springs, so it must come after the prepare call has set starts and
                // targets.
                applyItemStyle(dragItem)
            }
        }
    }

    /**
     * The item flies from its screen location to the centre. It starts at full size, opaque, flat
     * and square-cornered, and ends at shadow scale, alpha 0.85, radius dimen4dp and the stacking
     * angle. view.width / 2 is integer division, so a 301 px wide view subtracts 150.
     */
    fun prepareDragItem(
        dragItem: DragItem,
        index: Int,
        lastIndex: Int,
        location: IntArray,
        view: View
    ) {
        // The first value is the angle, passed on as the rotation target.
        val (adsorptionX, ax, ay) = computeAdsorption(index, lastIndex)
        val (scaleX, scaleY) = dragItem.computeScale()

        dragItem.setScaleValues(1.0f, 1.0f, 1.0f, 0.0f, 0.0f)
        dragItem.setStartPosition(location[0].toFloat(), location[1].toFloat())
        dragItem.setOffset(ax, ay)
        dragItem.setDeltaPosition(
            centerX - view.width / 2 + ax, centerY - view.height / 2 + ay
        )
        // 7: non-list layout
        dimen4dp = if (this.layoutMode == 7) 20f else dimen4dp
        dragItem.updateAdsorption(scaleX, scaleY, 0.85f, dimen4dp, adsorptionX)
    }

    /**
     * The reverse of prepareDragItem: the item starts centred at shadow scale, alpha 0.85,
     * rotation 2 and rounded corners, then returns to its screen location at full size. A fresh
     * item has offsets of 0, so the start is exactly centred.
     */
    fun prepareNormalItem(dragItem: DragItem, view: View, location: IntArray) {
        val (scaleX, scaleY) = dragItem.computeScale()
        dragItem.setScaleValues(scaleX, scaleY, 0.85f, 2.0f, if (this.layoutMode == 7) 20f else dimen4dp)
        dragItem.setStartPosition(
            this.centerX - view.width / 2 + dragItem.offsetX,
            this.centerY - view.height / 2 + dragItem.offsetY
        )
        dragItem.setDeltaPosition(location[0].toFloat(), location[1].toFloat())
        dragItem.updateAdsorption(1.0f, 1.0f, 1.0f, 0.0f, 0.0f)
    }

    /**
     * A single view uses the settle animation in both modes. Otherwise drag mode runs adsorption
     * then fling, and return mode starts every spring at once. Values are spring responses for
     * scale, alpha, rotation and radius.
     */
    fun applyItemStyle(dragItem: DragItem) {
        when {
            selectedViews?.size == 1 -> {
                dragItem.setStartValues(0.4f, 0.3f, 0.0f, 0.3f)
                dragItem.setDragForce(0.4f)
                dragItem.startSettleAnimation()
            }

            this.drag -> {
                dragItem.setStartValues(0.4f, 0.3f, 0.3f, 0.3f)
                dragItem.setDragForce(0.45f)
                dragItem.startResetAnimation()
            }

            else -> {
                dragItem.setStartValues(0.45f, 0.3f, 0.45f, 0.45f)
                dragItem.setDragForce(0.45f)
                dragItem.startDragAnimation()
            }
        }
    }

    fun notifyDragEnd() {
        this.listener?.onDragEnd()
    }

    /**
     * A point exactly equal to the centre is skipped, since the items already target it. Each
     * item's centre follows (x, y) plus its offset.
     */
    fun moveItems(x: Float, y: Float) {
        if (x == this.centerX && y == this.centerY) {
            return
        }
        this.itemStates?.apply {
            forEach {
                it.setPosition(
                    x - it.itemView.width / 2 + it.offsetX,
                    y - it.itemView.height / 2 + it.offsetY
                )
                it.setAnimationTargets(it.scaleX, it.scaleY, 0.85f, dimen4dp, it.targetScale)
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas);
        itemStates?.forEach {
            drawItem(it.itemView, canvas, it)
        }
    }

    fun drawItem(view: View, canvas: Canvas, state: DragItem) {
        val itemViewLocation = IntArray(2)
        view.getLocationOnScreen(itemViewLocation)
        // Layer alpha is alpha times 255, truncated: 0.85 gives 216. The layer bounds are the
        // unscaled rectangle.
        val layerId = canvas.saveLayerAlpha(
            state.position[0],
            state.position[1],
            state.position[0] + view.width,
            state.position[1] + view.height,
            (state.alpha * 255).toInt()
        )
        canvas.apply {
            // Scale and rotation both pivot on the item's centre.
            scale(
                state.scale[0], state.scale[1],
                state.position[0] + view.width / 2, state.position[1] + view.height / 2
            )
            rotate(
                state.rotation,
                state.position[0] + view.width / 2,
                state.position[1] + view.height / 2
            )
            // The shadow pass comes first so its shadow shows around the opaque background
            // rectangle painted over it; the bitmap then goes on top.
            drawRoundRect(
                state.position[0],
                state.position[1],
                state.position[0] + view.width,
                state.position[1] + view.height,
                state.radius,
                state.radius,
                shadowPaint
            )
            drawRoundRect(
                state.position[0],
                state.position[1],
                state.position[0] + view.width,
                state.position[1] + view.height,
                state.radius,
                state.radius,
                backgroundPaint
            )
            state.dragBitmap?.let {
                canvas.save()
                canvas.drawBitmap(
                    it,
                    state.position[0],
                    state.position[1],
                    null
                )
                canvas.restore()
            }
        }
        canvas.restoreToCount(layerId)
    }
}
