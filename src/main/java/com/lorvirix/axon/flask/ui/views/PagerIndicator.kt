/*
 * Draws one oval per ViewPager page in a row, placed by horizontal gravity and centred vertically.
 * It redraws whenever the selected page changes. setViewPager links it to a pager and listens to
 * its page changes; configureIndicator and the colour setters change the look and redraw.
 */
package com.lorvirix.axon.flask.ui.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * A row of dots, one per page of a ViewPager, the current page's dot in the indicator colour.
 * Sizes are in dp.
 */
class PagerIndicator @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle), ViewPager.OnPageChangeListener {

    private var viewPager: ViewPager? = null
    /**
     * Sizes are stored in pixels, converted from dp when they are set.
     */
    private var indicatorWidth = dp(8)
    private var indicatorHeight = dp(8)
    private var indicatorMargin = dp(8)
    private var indicatorGravity = Gravity.CENTER
    private val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
    private val unselectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY }

    fun configureIndicator(width: Int, height: Int, margin: Int, gravity: Int) {
        indicatorWidth = dp(width)
        indicatorHeight = dp(height)
        indicatorMargin = dp(margin)
        indicatorGravity = gravity
        invalidate()
    }

    fun setViewPager(viewPager: ViewPager) {
        // Listening moves off the previous pager, so a replaced pager no longer triggers redraws.
        this.viewPager?.removeOnPageChangeListener(this)
        this.viewPager = viewPager
        viewPager.addOnPageChangeListener(this)
        invalidate()
    }

    fun setIndicatorColor(color: Int) {
        selectedPaint.color = color
        invalidate()
    }

    fun setUnselectedIndicatorColor(color: Int) {
        unselectedPaint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val pager = viewPager ?: return
        // Nothing is drawn when there is no pager, no adapter or no pages.
        val count = pager.adapter?.count ?: 0
        if (count == 0) return
        // For example, 3 pages with 16 px dots and 16 px margins give total = 3*16 + 2*16 = 80.
        // Centred in a 200 px view, left = (200 - 80) / 2 = 60, so the dots start at 60, 92 and
        // 124.
        val total = count * indicatorWidth + (count - 1) * indicatorMargin
        // Masking drops the relative-direction bit, so START lands in the LEFT case and END in the
        // RIGHT case; vertical gravity is not read.
        val left = when (indicatorGravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.START, Gravity.LEFT -> paddingLeft.toFloat()
            Gravity.END, Gravity.RIGHT -> (width - paddingRight - total).toFloat()
            else -> (width - total) / 2f
        }
        val centerY = height / 2f
        for (i in 0 until count) {
            val x = left + i * (indicatorWidth + indicatorMargin)
            canvas.drawOval(
                x, centerY - indicatorHeight / 2f, x + indicatorWidth, centerY + indicatorHeight / 2f,
                if (i == pager.currentItem) selectedPaint else unselectedPaint
            )
        }
    }

    /**
     * Only a page change redraws; scrolling is ignored, so the highlight jumps when a page is
     * selected.
     */
    override fun onPageSelected(position: Int) = invalidate()

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * Truncates: 3 dp at density 2.625 is 7.875, which becomes 7 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
