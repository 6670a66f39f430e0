package com.ralnotor.troposphere.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.TextView
import com.ralnotor.troposphere.utils.Utils
import kotlin.math.max

class CenterAlignButton : TextView {
    private var mLeftDrawable: Drawable? = null

    /**
     * Side of the square left icon, and the gap between it and the text, in pixels. The side is a
     * getter, as TextView's constructor sets an XML icon before this class's fields are set.
     */
    private val iconSize get() = Utils.dp2px(20f)
    private val margin = Utils.dp2px(8f)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Only the left drawable is kept, sized to an iconSize square; top, right and bottom are
     * ignored, and a null left keeps the previous icon.
     */
    override fun setCompoundDrawablesWithIntrinsicBounds(left: Drawable?, top: Drawable?, right: Drawable?, bottom: Drawable?) {
        if (left == null) {
            return
        }
        left.setBounds(0, 0, iconSize, iconSize)
        mLeftDrawable = left
        requestLayout()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (mLeftDrawable == null) {
            super.onDraw(canvas)
            return
        }
        // Each translation sits between save and restore, so the text shift does not add to the
        // icon offset.
        canvas.save()
        // Shift the text right by half of the icon width plus margin
        val textShift = (iconSize + margin) / 2f
        canvas.translate(textShift, 0f) // Move drawing to new point
        super.onDraw(canvas)
        canvas.restore() // Return to usual state

        canvas.save()
        // Draw icon independently on text
        val textWidth = paint.measureText(text.toString()).toInt()
        // Centres the icon, margin and text as one block; the icon starts at half the leftover
        // width.
        val left = (width - textWidth - iconSize - margin) / 2f
        val top = (height - iconSize) / 2f
        canvas.translate(left, top)

        mLeftDrawable!!.draw(canvas)
        canvas.restore()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (mLeftDrawable != null) {
            // Only the height grows, to fit the icon plus vertical padding; the width stays as
            // measured.
            val height = max(measuredHeight, iconSize + paddingTop + paddingBottom)
            setMeasuredDimension(measuredWidth, height)
        }
    }
}
