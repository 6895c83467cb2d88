/*
 * Keeps a study's file assets from a configuration map and turns theme colors from the injected
 * patient preferences into text colors, color state lists and ripple button drawables. Public
 * button getters choose a normal and a pressed color and pass them to private ripple builders,
 * which clip to the rounded masks made at the end. Color getters read preferences on each call, so
 * drawables built after a theme change use the new colors.
 */
package com.lorvirix.axon.flask.models

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.graphics.drawable.shapes.Shape
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.cortex.model.contextobjects.FilePropertyInstance
import org.koin.core.KoinComponent
import org.koin.core.inject
import kotlin.math.min
import kotlin.math.roundToInt

class StudyConfiguration(private val context: Context) : KoinComponent {


    private val preferences: PatientAppPreferences by inject()
    /**
     * Stays null until setConfiguration finds a non-null value under the matching key.
     */
    private var _studyLogo: FilePropertyInstance? = null
    val studyLogo get() = _studyLogo
    private var _organizationLogo: FilePropertyInstance? = null
    val organizationLogo get() = _organizationLogo
    private var _studyConsent: FilePropertyInstance? = null
    val studyConsent get() = _studyConsent

    /**
     * Only non-null values overwrite, so a missing key keeps the earlier asset; a value of another
     * type makes the cast throw ClassCastException.
     */
    fun setConfiguration(configurationMap: Map<String, Any>) {
        if (configurationMap["c_study_logo"] != null) {
            _studyLogo = configurationMap["c_study_logo"] as FilePropertyInstance
        }

        if (configurationMap["c_organization_logo"] != null) {
            _organizationLogo = configurationMap["c_organization_logo"] as FilePropertyInstance
        }

        if (configurationMap["c_consent"] != null) {
            _studyConsent = configurationMap["c_consent"] as FilePropertyInstance
        }
    }

    //**************************************************Colors*****************************************

    fun getColorPrimary() = preferences.themeColorPrimary
    fun getActionFailedColor() = preferences.themeColorActionFailed
    fun getGradientPrincipal() = preferences.themeColorGradientPrimary
    fun getGradientSecondary() = preferences.themeColorGradientSecondary
    fun getPrincipalTextColor() = preferences.themeColorTextPrincipal
    fun getSecondaryTextColor() = preferences.themeColorTextSecondary
    fun getColorSecondary() = preferences.themeColorSecondary
    /**
     * Each RGB channel of the primary color is scaled to 80% with alpha kept, e.g. (0, 120, 200)
     * becomes (0, 96, 160).
     */
    fun getColorPrimaryDark() = generateDarkColor(preferences.themeColorPrimary, 0.8f)


    /**
     * Picks black or white text from the background's weighted brightness, inverted so that below
     * 0.5 means bright. Pure yellow (255, 255, 0) sums to 225.93, divided by 255 gives 0.886, so
     * luminance is 0.114 and black is returned; navy (0, 0, 128) gives 0.943, so white.
     */
    fun getContrastColor(@ColorInt color: Int): Int {
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)

        // Counting the perceptive luminance - human eye favors green color...
        val luminance = 1 - (0.299 * r + 0.587 * g + 0.114 * b) / 255
        return if (luminance < 0.5) {
            Color.BLACK // bright colors - black font
        } else {
            Color.WHITE // dark colors - white font
        }
    }


    /**
     * Scales red, green and blue by factor and rounds, keeping alpha; min caps a channel at 255
     * when factor exceeds 1, e.g. 200 × 1.5 = 300 becomes 255.
     */
    private fun generateDarkColor(color: Int, factor: Float): Int {
        var alpha = Color.alpha(color)
        var red = Color.red(color)
        red = (red * factor).roundToInt()
        var green = Color.green(color)
        green = (green * factor).roundToInt()
        var blue = Color.blue(color)
        blue = (blue * factor).roundToInt()
        return Color.argb(alpha, min(red, 255), min(green, 255), min(blue, 255))
    }

    /**
     * Scales only alpha and keeps the hue, e.g. alpha 255 with factor 0.5 gives 127.5, rounded to
     * 128.
     */
    private fun generateLightColor(color: Int, factor: Float): Int {
        var alpha = Color.alpha(color)
        alpha = (alpha * factor).roundToInt()
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        return Color.argb(min(alpha, 255), red, green, blue)
    }


    /**
     * The first matching state set wins, so the empty set must stay last as the fallback: pressed
     * gives white, anything else the primary color.
     */
    fun getWhiteButtonTextColorStateList(): ColorStateList {
        return ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf()
            ),
            intArrayOf(
                ContextCompat.getColor(context, R.color.white),
                getColorPrimary()
            )
        )
    }



    /**
     * Same ordering: pressed gives the secondary text color, any other state white.
     */
    fun getWhiteToSecondaryColorStateList(): ColorStateList {
        return ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf()
            ),
            intArrayOf(
                getSecondaryTextColor(),
                ContextCompat.getColor(context, R.color.white)
            )
        )
    }

    /**
     * With no content layer the ripple shows only while touched, drawn in pressedColor and clipped
     * to the rounded mask made from normalColor.
     */
    private fun getAdaptiveRippleDrawable(normalColor: Int, pressedColor: Int): Drawable {
        return RippleDrawable(
            ColorStateList.valueOf(pressedColor), getRippleMask(normalColor),
            null
        )
    }

    /**
     * Ripple color is fixed to faintest_grey; normalColor only sets the outline mask's stroke.
     */
    private fun getAdaptiveRippleOutlineDrawable(normalColor: Int): Drawable {
        return RippleDrawable(
            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.faintest_grey)),
            getRippleOutlineMask(normalColor), null
        )
    }


    fun getPrincipalColorButtonDrawable(): Drawable {
        return getAdaptiveRippleDrawable(
            getColorPrimary(),
            ContextCompat.getColor(context, R.color.white)
        )
    }

    fun getLightBlueButtonDrawable(): Drawable {
        return getAdaptiveRippleDrawable(getColorSecondary(), getColorPrimary())
    }


    fun getJoinStudyButtonDrawable(): Drawable {
        return getAdaptiveRippleDrawable(getColorPrimary(), getColorPrimaryDark())
    }

    fun getOutlineButtonDrawable(): Drawable {
        return getAdaptiveRippleOutlineDrawable(getColorPrimary())
    }

    fun getWhiteButtonDrawable(): Drawable {
        return getAdaptiveRippleDrawable(
            ContextCompat.getColor(context, R.color.white),
            getColorPrimary()
        )
    }


    // Rounded-rectangle mask that limits the ripple to the button shape
    private fun getRippleMask(color: Int): Drawable? {
        // Eight values give x and y radii for the four corners, all 10 px; null inset makes the
        // shape solid.
        val outerRadii = FloatArray(8)
        outerRadii.fill(10f)
        val r: Shape = RoundRectShape(outerRadii, null, null)
        val shapeDrawable = ShapeDrawable(r)
        shapeDrawable.paint.setColor(color)
        return shapeDrawable
    }

    private fun getRippleOutlineMask(color: Int): Drawable? {
        val outerRadii = FloatArray(8)
        outerRadii.fill(10f)
        // A white rounded rectangle with 6 px corners and a 4 px stroke in the given color.
        val shape = GradientDrawable()
        shape.cornerRadius = 6f
        shape.setColor(ContextCompat.getColor(context, R.color.white))
        shape.setStroke(4, color)
        return shape
    }
}
