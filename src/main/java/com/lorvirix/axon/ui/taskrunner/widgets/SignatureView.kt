/*
 * Touch events append points to the last stroke. onDraw and createSignatureBitmap both draw
 * through drawStrokes, so the screen and the bitmap show the same strokes. Callbacks fire when the
 * first stroke starts on an empty pad and when the pad is cleared. Saved state is a Bundle holding
 * the superclass state, the stroke count and one float array per stroke.
 */
package com.lorvirix.axon.ui.taskrunner.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Drawing surface for the consent signature. The strokes are kept as point lists, so they can be
 * saved, restored and drawn into a bitmap.
 */
class SignatureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                              defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    /**
     * Optional: while null, start and clear are not reported.
     */
    var callbacks: SignatureCallbacks? = null

    // Each stroke is a flat list x0, y0, x1, y1, ...
    private val strokes = mutableListOf<MutableList<Float>>()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        // A 3dp width converted to pixels. At density 2.0 that is 6 pixels.
        strokeWidth = 3 * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    fun isSignatureDrawn(): Boolean = strokes.isNotEmpty()

    fun clearSignature() {
        strokes.clear()
        invalidate()
        callbacks?.onSignatureCleared()
    }

    /**
     * The strokes on a white background, or null when nothing is drawn.
     */
    fun createSignatureBitmap(): Bitmap? {
        // Also returns null before layout, when the width or height is still 0, since createBitmap
        // needs a positive size.
        if (!isSignatureDrawn() || width <= 0 || height <= 0) return null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Filled white first so the signature is not drawn on a transparent background.
        canvas.drawColor(Color.WHITE)
        drawStrokes(canvas)
        return bitmap
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Checked before the new stroke is added, so onSignatureStarted fires only for the
                // first stroke after the pad was empty or cleared.
                val started = strokes.isEmpty()
                strokes.add(mutableListOf(event.x, event.y))
                if (started) callbacks?.onSignatureStarted()
            }
            // Only the event's current position is appended, not any batched historical points.
            // lastOrNull skips a move that arrives with no stroke started.
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> strokes.lastOrNull()?.addAll(listOf(event.x, event.y))
            else -> return false
        }
        // Stops a scrolling parent from taking over the gesture while a stroke is drawn.
        parent?.requestDisallowInterceptTouchEvent(true)
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawStrokes(canvas)
    }

    private fun drawStrokes(canvas: Canvas) {
        strokes.forEach { points ->
            val path = Path()
            // Every stroke holds at least one x, y pair, because ACTION_DOWN adds one. The loop
            // stops before an incomplete pair.
            path.moveTo(points[0], points[1])
            var i = 2
            while (i + 1 < points.size) {
                path.lineTo(points[i], points[i + 1])
                i += 2
            }
            // A single tap draws nothing as a path made only of moveTo, so it is drawn as a dot.
            // Example: [10, 20] draws a point at (10, 20), while [10, 20, 30, 40] draws a line.
            if (points.size == 2) canvas.drawPoint(points[0], points[1], paint) else canvas.drawPath(path, paint)
        }
    }

    /**
     * Example: two strokes are stored as stroke_count 2 plus the arrays stroke_0 and stroke_1.
     */
    public override fun onSaveInstanceState(): Parcelable =
        Bundle().apply {
            putParcelable(KEY_SUPER, super.onSaveInstanceState())
            putInt(KEY_COUNT, strokes.size)
            strokes.forEachIndexed { index, points -> putFloatArray(KEY_STROKE + index, points.toFloatArray()) }
        }

    /**
     * Existing strokes are dropped before restoring. A missing stroke array is skipped, and the
     * superclass gets back its own state.
     */
    public override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            strokes.clear()
            for (index in 0 until state.getInt(KEY_COUNT)) {
                state.getFloatArray(KEY_STROKE + index)?.let { strokes.add(it.toMutableList()) }
            }
            super.onRestoreInstanceState(state.getParcelable(KEY_SUPER))
            invalidate()
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    companion object {
        private const val KEY_SUPER = "super"
        private const val KEY_COUNT = "stroke_count"
        private const val KEY_STROKE = "stroke_"
    }
}
