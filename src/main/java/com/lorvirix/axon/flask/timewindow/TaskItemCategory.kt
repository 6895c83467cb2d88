/*
 * Maps each task time window to its title and optional subtitle string resources. DAILY and
 * AS_NEEDED have no subtitle, so readers must handle a null subtitle.
 */
package com.lorvirix.axon.flask.timewindow

import androidx.annotation.StringRes
import com.lorvirix.axon.flask.R

/**
 * The time window a task is grouped under. Declaration order is the display order (a SortedMap
 * iterates it); the subtitle, when there is one, is formatted with the days left.
 */
enum class TaskItemCategory(@StringRes val title: Int, @StringRes val subtitle: Int?) {
    DAILY(R.string.task_category_daily_title, null),
    WEEKLY(R.string.task_category_weekly_title, R.string.task_category_weekly_subtitle),
    MONTHLY(R.string.task_category_monthly_title, R.string.task_category_monthly_subtitle),
    AS_NEEDED(R.string.task_category_as_needed_title, null)
}
