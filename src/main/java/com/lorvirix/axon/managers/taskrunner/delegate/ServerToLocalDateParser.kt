/*
 * Declares how server-supplied date and date-time strings become local java.time values.
 */
package com.lorvirix.axon.managers.taskrunner.delegate

import java.time.LocalDate
import java.time.LocalDateTime

interface ServerToLocalDateParser {
    fun parseDateOnly(value: String?): LocalDate?

    fun parseDateTime(value: String?): LocalDateTime?
}
