/*
 * Cross-fades the view between two diagonal gradients made from two theme colors, looping until
 * stopped. The frame's background shows the first gradient, and two stretched image views sit over
 * it. Each cycle, the upper image fades from transparent to opaque. On every repeat, the listener
 * moves the opaque gradient to the lower image's background and loads the next gradient into the
 * upper one. startImageLoadingAnimation shows and runs the fade, and stopImageLoadingAnimation
 * clears it.
 */
package com.lorvirix.axon.flask.ui.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.Log
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import org.koin.core.KoinComponent
import org.koin.core.inject

class GradientFaderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs), KoinComponent
{
    companion object {
        const val TAG = "Gradientview"

        const val FADE_DURATION_MILLIS = 5000L
    }

    private val preferences: PatientAppPreferences by inject()

    private lateinit var imageFadeOut: ImageView
    private lateinit var imageFadeIn: ImageView
    private var fadeInImageIndex = 0
    // Both gradients use the same two colors in swapped order, so alternating between them flips
    // the direction of the blend.
    private val gradients: Array<GradientDrawable> = arrayOf(
        GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(preferences.themeColorGradientPrimary, preferences.themeColorSecondary)
        ),
        GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(preferences.themeColorSecondary, preferences.themeColorGradientPrimary)
        )
    )

    private var alphaAnimation: Animation? = null
    private val animationListener = object: Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation) {
            // With two gradients the index runs 0, 1, 0, 1, so the image fading in always holds
            // the gradient not shown beneath it.
            fadeInImageIndex = (fadeInImageIndex + 1) % gradients.size
            try {
                // Moving the opaque drawable underneath before the upper image restarts at alpha 0
                // keeps the picture from jumping back. An OutOfMemoryError is only logged.
                imageFadeOut.background = imageFadeIn.drawable
                imageFadeIn.setImageDrawable(gradients[fadeInImageIndex])
            }
            catch (err: OutOfMemoryError) {
                Log.e(TAG, "onAnimationRepeat - OOM")
            }
        }

        override fun onAnimationEnd(animation: Animation) {}

        override fun onAnimationStart(animation: Animation) {}
    }


    // This block must follow gradients and animationListener, because property initializers run in
    // source order and initialize uses both.
    init {
        initialize()
    }

    private fun initialize() {
        setPadding(0, 0, 0, 0)

        background = gradients[0]

        imageFadeOut = ImageView(context)
        imageFadeOut.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        imageFadeOut.scaleType = ImageView.ScaleType.FIT_XY
        imageFadeOut.visibility = INVISIBLE

        imageFadeIn = ImageView(context)
        imageFadeIn.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        imageFadeIn.scaleType = ImageView.ScaleType.FIT_XY
        imageFadeIn.visibility = INVISIBLE

        // Create alpha animation
        alphaAnimation = AlphaAnimation(0.0f, 1.0f).apply {
            duration = FADE_DURATION_MILLIS
            fillBefore = true
            fillAfter = true
            // The animation repeats without end. RESTART jumps back to alpha 0 on every cycle,
            // which fires onAnimationRepeat.
            repeatCount = -1
            repeatMode = Animation.RESTART
            setAnimationListener(animationListener)
        }

        // The insertion order stacks imageFadeIn above imageFadeOut.
        addView(imageFadeOut, 0)
        addView(imageFadeIn, 1)
    }

    // This affects only later fades. Drawables already assigned keep their old colors until a
    // repeat or start replaces them.
    fun setColors(gradientA: Int, gradientB: Int)
    {
        gradients[0] = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(gradientA, gradientB)
        )
        gradients[1] = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(gradientB, gradientA)
        )
    }

    /**
     * Start animation and fade in
     */
    fun startImageLoadingAnimation() {
        fadeInImageIndex = 0
        imageFadeOut.visibility = VISIBLE
        imageFadeIn.visibility = VISIBLE
        try {
            imageFadeIn.setImageDrawable(gradients[fadeInImageIndex])
            imageFadeIn.startAnimation(alphaAnimation)
        }
        catch (err: OutOfMemoryError) {
            Log.e(TAG, "onAnimationRepeat - OOM")
        }
    }

    /**
     * Stop animation and instantly fade out
     */
    fun stopImageLoadingAnimation() {
        // Clearing the animation drops the filled alpha, and hiding both images leaves only the
        // frame background.
        imageFadeIn.clearAnimation()
        imageFadeIn.visibility = INVISIBLE
        imageFadeOut?.visibility = INVISIBLE
    }
}
