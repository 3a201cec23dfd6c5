/*
 * Draws a badge dot for the drag shadow as a filled shape inside an edge ring, then lets the
 * parent draw on top. onDraw picks circles when the view is square and rounded rectangles
 * otherwise. Both paths paint the edge colour over the full bounds and the inner colour inset by
 * the stroke size, reusing one Paint and one RectF.
 */
package com.velvatra.common.dragselection

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import com.coui.appcompat.reddot.COUIHintRedDot
import com.velvatra.common.ColorRes
import com.velvatra.common.DimenRes
import com.velvatra.common.R
import shape.RoundRectPathFactory

class ShadowRedDotView(context: Context, attrs: AttributeSet?) : COUIHintRedDot(context, attrs) {
    //内层颜色
    private val innerColor = resources.getColor(ColorRes.drag_shadow_dot_inner_color)

    //描边颜色
    private val edgeColor = resources.getColor(ColorRes.drag_shadow_dot_edge_color)
    private val paint: Paint
    private val cornerRadius: Int
    private val mTmpRect = RectF()
    private val stoke = resources.getDimensionPixelOffset(DimenRes.red_dot_stoke_size)
    init {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.setColor(innerColor)
        p.setStyle(Paint.Style.FILL)
        val a = context.obtainStyledAttributes(attrs, R.styleable.COUIHintRedDot,
            0, 0)
        // Read from the parent's styleable attributes; 0 when unset.
        cornerRadius = a.getDimensionPixelSize(R.styleable.COUIHintRedDot_couiCornerRadius, 0)
        a.recycle()
        paint = p
    }

    fun drawDotCircles(canvas: Canvas?) {
        //绘制最外层的描边
        paint.color = edgeColor
        canvas?.drawCircle(width / 2f, height / 2f, width / 2f, paint)
        //绘制内层的圆形
        paint.color = innerColor
        // With width 20 and stroke 2, the edge circle has radius 10 and the inner one radius 8,
        // leaving a 2 px ring.
        canvas?.drawCircle(width / 2f, height / 2f, width / 2f - stoke, paint)
    }

    fun drawDotRoundRect(canvas: Canvas) {
        //绘制最外层的描边
        mTmpRect!!.left = 0f
        mTmpRect!!.top = 0f
        mTmpRect!!.right = width.toFloat()
        mTmpRect!!.bottom = height.toFloat()

        val path = RoundRectPathFactory.getInstance().createPath(mTmpRect, cornerRadius.toFloat())

        paint.color = edgeColor
        canvas.drawPath(path, paint)
        //绘制内层圆形矩形
        mTmpRect!!.left = stoke.toFloat()
        mTmpRect!!.top = mTmpRect!!.left
        mTmpRect!!.right = width.toFloat() - mTmpRect!!.left
        mTmpRect!!.bottom = height.toFloat() - mTmpRect!!.left

        // The inner radius shrinks by the stroke so the ring keeps an even width around the
        // corners.
        val path2 = RoundRectPathFactory.getInstance().createPath(mTmpRect, cornerRadius - mTmpRect!!.left)
        paint.color = innerColor
        canvas.drawPath(path2, paint)
    }
    override fun onDraw(canvas: Canvas) {
        if (width == height) {
            drawDotCircles(canvas)
        } else {
            drawDotRoundRect(canvas)
        }
        // The parent draws after the shapes, so its content sits on top of them.
        super.onDraw(canvas);
    }
}
