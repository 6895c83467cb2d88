/*
 * Contract for turning a task time string into a Calendar and formatting dates as text.
 */
package com.lorvirix.axon.flask.timewindow

import java.util.Calendar
import java.util.Date

interface TaskDateTransformer {
    fun convertTaskTimeToCalendarFormat(stringToParse: String?): Calendar
    fun taskDateToString(date: Date?, format: String?): String?
}
