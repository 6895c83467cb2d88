/*
 * Turns date strings from the server into LocalDate or LocalDateTime by trying ISO-8601 shapes in
 * turn and keeping the first that parses. Each private parser turns a DateTimeException or
 * NullPointerException into null, so a null or malformed string gives null instead of throwing.
 */
package com.lorvirix.axon.managers.taskrunner.delegate

import java.time.DateTimeException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

class ServerToLocalDateParserImpl : ServerToLocalDateParser {

    private fun parseLocalDate(date: String?): LocalDate? {
        return try {
            LocalDate.parse(date)
        } catch (e: DateTimeException) {
            null
        } catch (e: NullPointerException) {
            null
        }
    }

    private fun parseLocalDateTime(date: String?): LocalDateTime? {
        return try {
            LocalDateTime.parse(date)
        } catch (e: DateTimeException) {
            null
        } catch (e: NullPointerException) {
            null
        }
    }

    private fun parseZonedDateTime(date: String?): LocalDateTime? {
        return try {
            // withZoneSameLocal keeps the written clock time and drops the offset, so 10:00 at
            // +05:00 stays 10:00 rather than being shifted.
            ZonedDateTime.parse(date).withZoneSameLocal(ZoneId.systemDefault()).toLocalDateTime()
        } catch (e: DateTimeException) {
            null
        } catch (e: NullPointerException) {
            null
        }
    }

    override fun parseDateOnly(date: String?): LocalDate? {
        parseLocalDate(date)?.run { return this }
        parseLocalDateTime(date)?.run { return this.toLocalDate() }
        parseZonedDateTime(date).run { return this?.toLocalDate() }
    }

    override fun parseDateTime(date: String?): LocalDateTime? {
        // A date-only string yields null here, because no plain-date attempt is made.
        return parseLocalDateTime(date) ?: parseZonedDateTime(date)
    }
}
