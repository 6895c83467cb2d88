/*
 * Draws a divider line whose solid background colour is turned into a horizontal band that fades
 * to transparent at both ends.
 */
package com.lorvirix.axon.flask.ui.reward

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.PaintDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.util.AttributeSet
import android.view.View

class RewardDivider : View {
    /**
     * Every constructor applies the gradient after super, so a background set through XML
     * attributes has already been read.
     */
    constructor(context: Context?) : super(context) {
        applyGradientTreatment()
    }

    // Replaces a solid background colour with a gradient that fades out at both ends
    private fun applyGradientTreatment() {
        val background = background
        // Without a ColorDrawable background the colour stays 0, so the whole gradient is
        // transparent.
        var color = 0
        if (background is ColorDrawable) {
            color = background.color
        }
        val gradientDrawable = PaintDrawable()
        gradientDrawable.shape = RectShape()
        gradientDrawable.setShaderFactory(object : ShapeDrawable.ShaderFactory() {
            override fun resize(width: Int, height: Int): Shader {
                // The gradient runs corner to corner. With width 100 and height 2 it is
                // transparent at x=0, full colour from about 20 to 80, and transparent again at
                // 100.
                return LinearGradient(
                        0f, 0f,
                        width.toFloat(), height.toFloat(),
                    intArrayOf(0, color, color, 0),
                    floatArrayOf(0f, 0.2f, 0.8f, 1f),
                        Shader.TileMode.REPEAT)
            }
        })
        setBackground(gradientDrawable)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        applyGradientTreatment()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        applyGradientTreatment()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        applyGradientTreatment()
    }
}
