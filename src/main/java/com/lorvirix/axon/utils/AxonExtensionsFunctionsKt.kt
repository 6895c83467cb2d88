/*
 * Kotlin extensions for list casting, number localizing, legacy fault creation and TextInputLayout
 * end icons. The end-icon helpers work as a pair. Adding an icon sets the edit text's end padding
 * to 42dp to make room for it. Resetting hides the icon and restores all four step padding
 * dimensions.
 */
@file:JvmName("AxonExtensionsFunctionsKt")

package com.lorvirix.axon.utils

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import com.google.android.material.textfield.TextInputLayout
import com.lorvirix.axon.R
import com.lorvirix.cortex.model.Fault
import java.text.NumberFormat
import java.util.Locale

/**
 * Extension function to create a legacy Cortex Axon Fault from this string
 * */
fun String.asLegacyFault(): Fault? = Dependencies.axonUtils.createLegacyAxonFault(this)

/**
 * Throws RuntimeException for any receiver that is not a List; an empty list returns an empty
 * List<T> whatever its real element type.
 */
inline fun <reified T : Any> Any.asList(): List<T>? {
    if (this !is List<*>) throw RuntimeException("Cannot cast $this as a List")

    // A non-empty list is returned as the same instance only when every element is a T; one
    // mismatch or null, as in listOf(1, "a") as Int, throws ClassCastException.
    return if (this.isEmpty()) emptyList<T>().also { return it }
    else takeIf { it.all { x -> x is T } }?.let {
        @Suppress("UNCHECKED_CAST")
        return it as List<T>
    } ?: throw ClassCastException("Cannot convert items to type ${T::class}")
}

/**
 * Same element check as asList, but the receiver is already a List, so no receiver type test is
 * needed.
 */
inline fun <reified T : Any> List<*>.asListOfType(): List<T>? {
    return if (this.isEmpty()) emptyList<T>().also { return it }
    else takeIf { it.all { x -> x is T } }?.let {
        @Suppress("UNCHECKED_CAST")
        return it as List<T>
    } ?: throw ClassCastException("Cannot convert items to type ${T::class}")
}

/**
 * Extension to help to localize any number
 * */
fun Number.localize(): String {
    // Uses the device default locale, so 1234.5 becomes "1,234.5" in US English and "1.234,5" in
    // German.
    return NumberFormat.getInstance(Locale.getDefault()).format(this)
}

/**
 * Extension to reset the textInputLayout `endIconDrawable`
 * */
fun TextInputLayout.resetEndIconDrawable() {
    endIconDrawable = null
    isEndIconVisible = false

    editText?.let {
        editText!!.setPaddingRelative(
            this.resources.getDimension(R.dimen.md_step_edittext_padding_start).toInt(),
            this.resources.getDimension(R.dimen.md_step_edittext_padding_top).toInt(),
            this.resources.getDimension(R.dimen.md_step_edittext_padding_end).toInt(),
            this.resources.getDimension(R.dimen.md_step_edittext_padding_bottom).toInt()
        )
    }
}

/**
 * Extension to set the textInputLayout `endIconDrawable`
 * */
fun TextInputLayout.addEndIconDrawable(
    drawable: Drawable?
) {

    endIconDrawable = drawable
    isEndIconVisible = true

    editText?.run {
        setPaddingRelative(
            this@addEndIconDrawable.resources.getDimension(R.dimen.md_step_edittext_padding_start)
                .toInt(),
            this@addEndIconDrawable.resources.getDimension(R.dimen.md_step_edittext_padding_top)
                .toInt(),
            convertDpToPixel(
                42f,
                this@addEndIconDrawable.resources
            ).toInt(),
            this@addEndIconDrawable.resources.getDimension(R.dimen.md_step_edittext_padding_bottom)
                .toInt()
        )
    }
}

/**
 * Helper to convert any dp to pixel
 * */
fun convertDpToPixel(
    dp: Float, resources: Resources
): Float {
    // densityDpi divided by DENSITY_DEFAULT (160) is the scale factor, so on a 480 dpi screen 42dp
    // gives 126 pixels.
    return dp * (resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
}
