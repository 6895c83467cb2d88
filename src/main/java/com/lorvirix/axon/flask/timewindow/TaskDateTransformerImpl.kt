/*
 * Parses an "HH:mm" task time onto today's date and formats dates with a pattern.
 */
package com.lorvirix.axon.flask.timewindow

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.text.Regex

class TaskDateTransformerImpl : TaskDateTransformer {
    override fun convertTaskTimeToCalendarFormat(stringToParse: String?): Calendar {
        val c = Calendar.getInstance()

        // A null, empty or non-matching string, such as "7:30", leaves the current hour and minute
        // in place. The regex must match the whole string, so "08:00" sets 8 and 0.
        if (stringToParse?.isNotEmpty() == true) {
            val regex = Regex("[0-9]{2}:[0-9]{2}")
            if (regex.matches(stringToParse)) {
                c[Calendar.HOUR_OF_DAY] = stringToParse.split(":")[0].toInt()
                c[Calendar.MINUTE] = stringToParse.split(":")[1].toInt()
            }
        }
        // Seconds are zeroed in every case, but milliseconds keep their current value.
        c[Calendar.SECOND] = 0

        return c
    }

    override fun taskDateToString(date: Date?, format: String?): String? {
        // A new formatter is built on each call with the default locale.
        val simpleDateFormat = SimpleDateFormat(format)
        return simpleDateFormat.format(date)
    }
}
