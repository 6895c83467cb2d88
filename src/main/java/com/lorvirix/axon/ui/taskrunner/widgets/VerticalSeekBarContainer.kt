/*
 * Only the first child is measured and laid out, and any further children are ignored. The
 * container's width spec becomes the child's height limit and its height spec the child's width
 * limit. After layout, a rotation about the child's top-left corner plus a downward shift brings
 * the child back inside the container.
 */
package com.lorvirix.axon.ui.taskrunner.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Hosts a horizontal SeekBar (text_scale_seekbar) turned upright: the child is measured with the
 * container's width and height swapped and rotated by -90 degrees, minimum at the bottom.
 */
class VerticalSeekBarContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val child = getChildAt(0)
        if (child == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // Example: a 48 by 300 pixel container measures the child 300 wide and 48 tall.
        child.measure(heightMeasureSpec, widthMeasureSpec)
        setMeasuredDimension(
            resolveSize(child.measuredHeight, widthMeasureSpec),
            resolveSize(child.measuredWidth, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val child = getChildAt(0) ?: return
        child.layout(0, 0, child.measuredWidth, child.measuredHeight)
        child.pivotX = 0f
        child.pivotY = 0f
        child.rotation = -90f
        // After rotating -90 degrees about (0, 0), a child 300 pixels wide spans y from -300 to 0.
        // Shifting it down by its width moves it back to 0 to 300.
        child.translationY = child.measuredWidth.toFloat()
    }
}
