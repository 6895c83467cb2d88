package com.lorvirix.axon.ui.taskrunner

import android.content.res.Resources
import androidx.annotation.ColorInt
import androidx.core.content.res.ResourcesCompat
import com.lorvirix.axon.R
import java.io.Serializable

/**
 * Colours the task runner paints its steps with. It travels as a Serializable intent extra
 * (TaskRunnerActivity.EXTRA_TASK_THEME), so it holds plain colour ints only.
 */
class TaskTheme(
    @ColorInt val colorPrimary: Int,
    @ColorInt val colorPrimaryDark: Int,
    @ColorInt val colorSecondary: Int,
    @ColorInt val principalTextColor: Int,
    @ColorInt val actionFailedColor: Int
) : Serializable {

    /**
     * Builds the theme from the app's task runner colours.
     */
    constructor(resources: Resources) : this(
        ResourcesCompat.getColor(resources, R.color.md_task_color_primary, null),
        ResourcesCompat.getColor(resources, R.color.md_task_color_primary_dark, null),
        ResourcesCompat.getColor(resources, R.color.md_task_color_secondary, null),
        ResourcesCompat.getColor(resources, R.color.md_task_principal_text_color, null),
        ResourcesCompat.getColor(resources, R.color.md_task_action_failed_color, null)
    )
}
