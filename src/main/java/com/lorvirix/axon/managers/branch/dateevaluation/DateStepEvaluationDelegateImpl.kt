/*
 * Compares a date or date-time step result against a condition value by first parsing both into
 * local date and time parts in the device's time zone. setValues clears earlier state, stores the
 * date-only flag, then parses the condition and the result into the four fields. The condition is
 * tried against two offset patterns, and the injected parser's date-only parse is used when
 * neither fits. The result is parsed either as a date only or as an ISO zoned date-time. Because
 * each comparison reads those fields, setValues must run before any of them.
 */
package com.lorvirix.axon.managers.branch.dateevaluation

import android.util.Log
import androidx.annotation.VisibleForTesting
import com.lorvirix.axon.managers.taskrunner.delegate.ServerToLocalDateParser
import java.time.DateTimeException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.koin.core.KoinComponent
import org.koin.core.inject

class DateStepEvaluationDelegateImpl : KoinComponent, DateStepEvaluationDelegate {
    /**
     * Decides whether times take part in comparisons and how the result string is parsed; defaults
     * to true until setValues sets it.
     */
    @VisibleForTesting
    internal var isDateOnly = true

    /**
     * The four parsed parts below are null when the matching input was blank or unparsed; times
     * stay null in date-only parsing.
     */
    @VisibleForTesting
    internal var conditionDate: LocalDate? = null

    @VisibleForTesting
    internal var conditionTime: LocalTime? = null

    @VisibleForTesting
    internal var resultDate: LocalDate? = null

    @VisibleForTesting
    internal var resultTime: LocalTime? = null

    /**
     * Resolved lazily through Koin on first use, which happens only in date-only parsing paths.
     */
    private val parser : ServerToLocalDateParser by inject()

    override fun resultLessThanConditionValue(): Boolean {
        // False when either date is missing; an earlier day wins outright; on the same day, times
        // decide only in date-time mode with a condition time, and a null result time gives false.
        // Example: condition 2020-02-02 10:00, result 2020-02-02 09:30, not date-only, gives true.
        return if (!validDates()) false
        // Compare days
        else if (resultDate?.isBefore(conditionDate) == true) true
        // Compare time if we have it and the dates are the same
        else if(!isDateOnly && conditionTime != null && resultDate?.isEqual(conditionDate) == true) resultTime?.isBefore(conditionTime) == true
        else false
    }

    override fun resultLessThanOrEqualToConditionValue(): Boolean {
        // Combines equality with strict ordering, so it inherits equal's date-time rules,
        // including the same-day case where a missing condition time makes both parts false.
        return equal() || resultLessThanConditionValue()
    }

    override fun resultGreaterThanConditionValue(): Boolean {
        return if (!validDates()) false
        // Compare days
        else if (resultDate?.isAfter(conditionDate) == true) true
        // Compare time if we have it and the dates are the same
        else if(!isDateOnly && conditionTime != null && resultDate?.isEqual(conditionDate) == true) resultTime?.isAfter(conditionTime) == true
        else false
    }

    override fun resultGreaterThanOrEqualToConditionValue(): Boolean {
        return equal() || resultGreaterThanConditionValue()
    }

    /**
     * In date-time mode the times must match exactly. If the condition fell back to a date-only
     * parse, conditionTime is null and a same-day result is not equal.
     */
    override fun equal(): Boolean {
        return if (!validDates()) false
        // Compare days
        else if (resultDate?.isEqual(conditionDate) == true) {
            // This is a DateTime comparison, so compare the times too
            if(!isDateOnly) resultTime?.equals(conditionTime) == true else true
        } else false
    }

    /**
     * Also true when either date is missing, since equal returns false then.
     */
    override fun notEqual(): Boolean {
        return !equal()
    }

    override fun setValues(conditionValue: String?, result: String?, isDateOnly: Boolean) {
        this.isDateOnly = isDateOnly
        // Clearing first stops values from an earlier call surviving when a new string is blank or
        // fails to parse.
        conditionDate = null; conditionTime = null; resultDate = null; resultTime = null
        parseConditionValue(conditionValue)
        parseResult(result)
    }

    @VisibleForTesting
    internal fun validDates(): Boolean {
        // Only the dates are required; missing times are handled inside each comparison.
        return conditionDate != null && resultDate != null
    }

    @VisibleForTesting
    internal fun parseConditionValue(conditionValue: String?) {
        // A null or blank condition leaves conditionDate null, so every comparison except notEqual
        // returns false.
        if (!conditionValue.isNullOrBlank()) {
            var offsetDateTime = try {
                OffsetDateTime.parse(conditionValue, DateTimeFormatter.ofPattern(LONG_DATE_TIME_FORMAT_WITH_MILLIS))
            } catch(ex: DateTimeException) {
                null
            }

            if (offsetDateTime == null) {
                offsetDateTime = try {
                    OffsetDateTime.parse(conditionValue, DateTimeFormatter.ofPattern(LONG_DATE_TIME_FORMAT_WITH_SPACES))
                } catch(ex: DateTimeException) {
                    null
                }
            }

            if (offsetDateTime != null) {
                // Converts to the device zone so the condition and result share one zone. Example:
                // "2020-02-02 23:59:25 +0400" on a UTC device becomes 2020-02-02 at 19:59:25.
                val localDateTime = LocalDateTime.ofInstant(offsetDateTime.toInstant(), ZoneId.systemDefault())
                conditionDate = localDateTime.toLocalDate()
                conditionTime = localDateTime.toLocalTime()
            } else {
                // Not a date-time value, so parse it as a date only
                conditionDate = parser.parseDateOnly(conditionValue)
            }
        }
    }

    @VisibleForTesting
    internal fun parseResult(result: String?) {
        if (!result.isNullOrBlank()) {
            // Date-only results never set resultTime.
            if(isDateOnly)
                resultDate = parser.parseDateOnly(result)
            else {
                val resultDateTime = try {
                    // The default ISO zoned format needs a date, a time and an offset or zone, as
                    // in "2020-02-02T10:00:00Z". A parse failure is logged and leaves both result
                    // fields null.
                    ZonedDateTime.parse(result)
                } catch (ex: DateTimeException) {
                    Log.e("DateStepEvaluation", "Unable to parse DateTime Step Result", ex)
                    null
                }

                if (resultDateTime != null) {
                    // Uses the same device-zone conversion as the condition, so times on both
                    // sides are comparable.
                    val localDateTime = LocalDateTime.ofInstant(resultDateTime.toInstant(), ZoneId.systemDefault())
                    resultDate = localDateTime.toLocalDate()
                    resultTime = localDateTime.toLocalTime()
                }
            }
        }
    }

    companion object {
        // yyyy-MM-dd'T'HH:mm:ss.SSSZ
        // 1969-07-20T16:17:40.000-0400
        @VisibleForTesting internal const val LONG_DATE_TIME_FORMAT_WITH_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"

        // "yyyy-MM-dd HH:mm:ss Z"
        // 2020-02-02 23:59:25 +0400
        @VisibleForTesting internal const val LONG_DATE_TIME_FORMAT_WITH_SPACES = "yyyy-MM-dd HH:mm:ss Z"
    }
}
