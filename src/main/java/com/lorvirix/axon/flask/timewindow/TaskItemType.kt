/*
 * Kinds of entries in a task list, from headings to task states.
 */
package com.lorvirix.axon.flask.timewindow

enum class TaskItemType {
    TITLE,
    SUBTITLE,
    AVAILABLE,
    MISSED,
    UPCOMING,
    COMPLETED,
    AVAILABLE_TIME_RESTRICTED,
    DIVIDER
}
