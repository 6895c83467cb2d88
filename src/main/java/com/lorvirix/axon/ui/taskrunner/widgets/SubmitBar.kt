/*
 * Builds a two-button action bar by inflating a fixed layout into itself and exposing its positive
 * and negative buttons for callers to set up. Titles, click handlers and enabled state are set per
 * button through paired methods. Enabling or disabling the positive button also changes its text
 * color and background tint, while the negative button only changes whether it can be clicked.
 */
package com.lorvirix.axon.ui.taskrunner.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.lorvirix.axon.R

/**
 * Bar holding a positive and a negative submit button with configurable titles, colors and actions.
 */
class SubmitBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.submitBarStyle
) : ConstraintLayout(context, attrs, defStyleAttr) {

    lateinit var negativeView: AppCompatButton
        private set

    lateinit var positiveView: AppCompatButton
        private set

    init {
        // With attachToRoot true, inflate returns this bar itself, so the lookups below search the
        // newly added children.
        val binding = LayoutInflater.from(context).inflate(R.layout.md_layout_submitbar, this, true)

        positiveView = binding.findViewById(R.id.bar_submit_positive)
        negativeView = binding.findViewById(R.id.bar_submit_negative)
    }

    fun clearActions() {
        positiveView.setOnClickListener(null)
        negativeView.setOnClickListener(null)
    }

    /**
     * Android's setOnClickListener also makes the view clickable, so calling this after
     * setNegativeActionEnabled(false) turns clicking back on.
     */
    fun setNegativeAction(action: (() -> Unit)) {
        negativeView.setOnClickListener { action() }
    }

    /**
     * Only clickability changes; the button keeps the same look.
     */
    fun setNegativeActionEnabled(isEnabled: Boolean) {
        negativeView.isClickable = isEnabled
    }

    fun setNegativeTitle(@StringRes title: Int) {
        setNegativeTitle(resources.getString(title))
    }

    fun setNegativeTitle(title: String?) {
        negativeView.text = title
    }

    fun setNegativeTitleColor() {
        negativeView.setTextColor(context.getColor(R.color.violet_blue))
    }

    fun setPositiveAction(action: (() -> Unit)) {
        positiveView.setOnClickListener { action() }
    }

    /**
     * Call order matters with setPositiveAction: a listener set afterwards makes the button
     * clickable again while it keeps the disabled colors.
     */
    fun setPositiveActionDisabled() {
        positiveView.isClickable = false
        positiveView.setTextColor(context.getColor(R.color.light_periwinkle))
        positiveView.background.setTint(context.getColor(R.color.deep_lilac))
    }

    fun setPositiveActionEnabled() {
        positiveView.isClickable = true
        positiveView.setTextColor(context.getColor(R.color.white))
        positiveView.background.setTint(context.getColor(R.color.electric_violet_button))
    }

    fun setPositiveTitle(@StringRes title: Int) {
        setPositiveTitle(resources.getString(title))
    }

    fun setPositiveTitle(title: String?) {
        positiveView.text = title
    }

    fun setPositiveTitleColor(@ColorInt textColor: Int) {
        positiveView.setTextColor(textColor)
    }
}
