/*
 * Keeps a task step's date or date-time selection within a minimum and maximum that an injected
 * ServerToLocalDateParser reads from server strings. The constructor sets the bounds, the hint and
 * any earlier result once. The store methods then change the selected date or time and rebuild the
 * UTC moment through updateResultFromLocalDateAndTime. The getters read that shared state to give
 * display text, picker fields, epoch millis clamped to the bounds, and ISO result strings that can
 * also be clamped. In date-only mode the UTC moment stays null, and selectedDate alone holds the
 * selection.
 */
package com.lorvirix.axon.managers.taskrunner.delegate

import android.util.Log
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import org.koin.core.KoinComponent
import org.koin.core.inject

class DateDelegateImpl(
    preferredLocale: Locale,
    private val isDateOnly: Boolean,
    stepMin: String? = null,
    stepMax: String? = null,
    stepResult: String? = null,
    defaultDate: String? = null,
) : DateDelegate, KoinComponent {
    /**
     * Injected lazily through Koin, but the init block calls it straight away, so it must be
     * resolvable when the object is built.
     */
    private val parser: ServerToLocalDateParser by inject()

    /**
     * Fallback years used when no min or max is given.
     */
    private val absoluteMinYear = 1800
    /**
     * Used only when stepMax is missing or cannot be parsed, just as absoluteMinYear is used for
     * stepMin.
     */
    private val absoluteMaxYear = 2200

    private val minDate: LocalDate
    private val maxDate: LocalDate
    /**
     * Only date-only mode sets hintDateOnly, and only date-time mode sets hintDateTime, so at most
     * one of them is non-null.
     */
    private var hintDateOnly: LocalDate? = null

    private var selectedDate: LocalDate? = null
    /**
     * minTime and maxTime stay null in date-only mode, so the millis getters fall back to
     * LocalTime.MIN and LocalTime.MAX.
     */
    private var minTime: LocalTime? = null
    private var maxTime: LocalTime? = null
    private var hintDateTime: ZonedDateTime? = null

    /** The moment the user selected, in UTC */
    private var selectedDateTimeInUTC: ZonedDateTime? = null
    /**
     * A wall-clock time in the system zone, not in UTC.
     */
    private var selectedTime: LocalTime? = null

    // Localized short date-time and date-only formats.
    private val dateTimeFormatterForPresentation: DateTimeFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
            .withLocale(preferredLocale)
    private val dateOnlyFormatterForPresentation: DateTimeFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)
            .withLocale(preferredLocale)

    init {
        if (isDateOnly) {
            minDate = parser.parseDateOnly(stepMin) ?: LocalDate.of(absoluteMinYear, 1, 1)
            maxDate = parser.parseDateOnly(stepMax) ?: LocalDate.of(absoluteMaxYear, 1, 1)
            hintDateOnly = parser.parseDateOnly(defaultDate)
            // A blank result leaves the selection null, and so does a value the parser cannot
            // read.
            if (!stepResult.isNullOrBlank()) {
                selectedDate = parser.parseDateOnly(stepResult)
            }
        } else {
            val minDateTime = parser.parseDateTime(stepMin)
                    ?: LocalDateTime.of(absoluteMinYear, 1, 1, LocalTime.MIN.hour, LocalTime.MIN.minute)
            minDate = minDateTime.toLocalDate()
            minTime = minDateTime.toLocalTime()

            val maxDateTime = parser.parseDateTime(stepMax)
                    ?: LocalDateTime.of(absoluteMaxYear, 1, 1, LocalTime.MAX.hour, LocalTime.MAX.minute)
            maxDate = maxDateTime.toLocalDate()
            maxTime = maxDateTime.toLocalTime()

            parser.parseDateTime(defaultDate)?.let {
                // The hint's local fields are tagged UTC here, and selectedDateTimeMillisSafe
                // later moves those same fields into the system zone.
                hintDateTime = ZonedDateTime.of(it.toLocalDate(), it.toLocalTime(), ZoneOffset.UTC)
            }
            if (!stepResult.isNullOrBlank()) {
                selectedDateTimeInUTC = try {
                    // The result must be zoned ISO text with an offset such as Z or +02:00.
                    // Anything else is logged and leaves the selection empty.
                    ZonedDateTime.parse(stepResult)
                } catch (e: DateTimeException) {
                    Log.e("DateTimeValidator", "Unable to parse DateTime Step Result", e)
                    null
                }
                selectedDateTimeInUTC?.let {
                    // Turns the stored moment into system-zone wall time, so selectedDate and
                    // selectedTime match what the store methods would have set.
                    LocalDateTime.ofInstant(it.toInstant(), ZoneId.systemDefault()).let {
                        selectedDate = it.toLocalDate()
                        selectedTime = it.toLocalTime()
                    }
                }
            }
        }
    }

    /**
     * Picks the correct one, date-only or date-time.
     */
    private fun dateFormatterForPresentation(): DateTimeFormatter {
        return if (isDateOnly) dateOnlyFormatterForPresentation else dateTimeFormatterForPresentation
    }

    /**
     * Clamps the selection in millis to the min and max boundaries.
     *
     */
    private fun ensureSelectionIsWithinMinAndMax(selectedDate: Long): Long {
        val minDateMillis = minStepDateInMillis
        val maxDateMillis = maxStepDateInMillis
        return when {
            selectedDate >= maxDateMillis -> {
                // Clamp the date if it's after max.
                maxDateMillis
            }
            selectedDate <= minDateMillis -> {
                // Clamp the date if it's before min.
                minDateMillis
            }
            else -> {
                selectedDate
            }
        }
    }

    /**
     * With enforceBoundaries set, an out-of-range selection is replaced by the bound it crossed.
     * Without it, the stored selection is returned as it is. Null means nothing has been selected,
     * or, in date-time mode, that the date, the time or the UTC moment is missing.
     */
    private fun getSelectionForResult(enforceBoundaries: Boolean = true): String? {
        return if (isDateOnly) {
            val selected = selectedDate
            if (selected != null) {
                if (enforceBoundaries) {
                    if (selected.isBefore(minDate)) {
                        // Date-only results are ISO dates in the form yyyy-MM-dd.
                        return minDate?.format(DateTimeFormatter.ISO_DATE)
                    }
                    if (selected.isAfter(maxDate)) {
                        return maxDate?.format(DateTimeFormatter.ISO_DATE)
                    }
                }
                selectedDate?.format(DateTimeFormatter.ISO_DATE)
            } else {
                // Nothing selected.
                null
            }
        } else {
            val localDateTime = selectedDateTimeInUTC
            if (localDateTime != null &&
                selectedDate != null &&
                selectedTime != null
            ) {
                // The comparison uses system-zone wall time because selectedDate and selectedTime
                // are local values.
                val inputLocalDateTime: LocalDateTime = LocalDateTime.of(selectedDate, selectedTime)
                val selectedDateTimeInSystemTimeZone = inputLocalDateTime
                if (enforceBoundaries) {
                    val minDateValue: LocalDate? = minDate
                    val minTimeValue: LocalTime? = minTime
                    val minimum: LocalDateTime? = if (minDateValue != null && minTimeValue != null) {
                        LocalDateTime.of(minDateValue, minTimeValue)
                    } else {
                        null
                    }
                    val maxDateLocalDate: LocalDate? = maxDate
                    val maxTimeLocalTime: LocalTime? = maxTime
                    val maximum: LocalDateTime? = if (maxDateLocalDate != null && maxTimeLocalTime != null) {
                        LocalDateTime.of(maxDateLocalDate, maxTimeLocalTime)
                    } else {
                        null
                    }

                    if (minimum != null && selectedDateTimeInSystemTimeZone.isBefore(minimum)) {
                        // The bound is read in the system zone and then converted to UTC. A
                        // minimum of 09:00 on a +02:00 device returns 07:00Z.
                        val minimumZoned = ZonedDateTime.of(minimum, ZoneId.systemDefault())
                        return minimumZoned.withZoneSameInstant(ZoneOffset.UTC).toString()
                    }

                    // Should not be both.
                    if (maximum != null && selectedDateTimeInSystemTimeZone.isAfter(maximum)) {
                        val maximumZoned = ZonedDateTime.of(maximum, ZoneId.systemDefault())
                        return maximumZoned.withZoneSameInstant(ZoneOffset.UTC).toString()
                    }
                }
                // When the selection is in range, the stored UTC moment is returned as it is
                // rather than rebuilt from the date and time.
                localDateTime.toString()
            } else {
                null
            }
        }
    }

    private fun makeLocalDateTimeFromSelection(): LocalDateTime? {
        // In case we have a date, but not a time.
        val selectedDate = selectedDate ?: return null
        // A date with no time is shown at midnight.
        val safeSelectedTime = selectedTime ?: LocalTime.MIN
        return LocalDateTime.of(selectedDate, safeSelectedTime)
    }

    /**
     * Runs after every store call to keep selectedDateTimeInUTC in step with selectedDate and
     * selectedTime.
     */
    private fun updateResultFromLocalDateAndTime() {
        val date = this.selectedDate ?: run {
            this.selectedDateTimeInUTC = null
            return
        }
        val time = this.selectedTime
        // Date-time mode needs both parts. If only a date has been stored so far, the moment stays
        // null until a time is stored too.
        if (!isDateOnly && time == null) {
            this.selectedDateTimeInUTC = null
            return
        }

        this.selectedDateTimeInUTC = if (isDateOnly) {
            null
        } else {
            // The time is non-null here because of the check above. On a +01:00 device, 14:30
            // local becomes 13:30 UTC.
            ZonedDateTime.of(date, time!!, ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC)
        }
    }

    override val inputHint: String?
        get() = if (isDateOnly) {
            hintDateOnly?.format(dateFormatterForPresentation())
        } else {
            // Formats the hint's stored local fields, ignoring the UTC tag that init gave them.
            hintDateTime?.toLocalDateTime()?.format(dateFormatterForPresentation())
        }

    override val maxStepDateForPresentation: String?
        get() = maxDate?.format(dateOnlyFormatterForPresentation)

    override val maxStepDateInMillis: Long
        get() {
            // The bound's wall time is read as UTC. In date-only mode maxTime is null, so the end
            // of the day is used.
            return LocalDateTime.of(maxDate, maxTime ?: LocalTime.MAX)
                .atZone(ZoneOffset.UTC)
                .toInstant()
                .toEpochMilli()
        }

    override val minMaxLocalDateTimeForPresentation: Pair<String?, String?>
        get() {
            // minTime and maxTime are null in date-only mode, so this pair is (null, null) there.
            val min = if (minDate != null && minTime != null) {
                LocalDateTime.of(minDate, minTime)
            } else {
                null
            }
            val max = if (maxDate != null && maxTime != null) {
                LocalDateTime.of(maxDate, maxTime)
            } else {
                null
            }
            return Pair(min?.format(dateTimeFormatterForPresentation), max?.format(dateTimeFormatterForPresentation))
        }

    override val minStepDateForPresentation: String?
        get() = minDate?.format(dateOnlyFormatterForPresentation)

    override val minStepDateInMillis: Long
        get() = LocalDateTime.of(minDate, minTime ?: LocalTime.MIN)
            .atZone(ZoneOffset.UTC)
            .toInstant()
            .toEpochMilli()

    override val selectedDateTimeMillisSafe: Long
        get() {
            val selectedDateTimeMillis = selectedDateTimeInUTC
                ?.toInstant()
                ?.toEpochMilli()

            // Fallback order: the stored moment first, then the hint, then the current time. Each
            // of these is clamped to the bounds.
            if (selectedDateTimeMillis != null) {
                return ensureSelectionIsWithinMinAndMax(selectedDateTimeMillis)
            }
            return if (isDateOnly) {
                hintDateOnly?.let {
                    // A date-only hint is placed at noon in the system zone.
                    val zonedDateTime = ZonedDateTime.of(it, LocalTime.NOON, ZoneId.systemDefault())
                    val epochMillis = zonedDateTime.toEpochSecond() * 1000
                    ensureSelectionIsWithinMinAndMax(epochMillis)
                }
            } else {
                hintDateTime?.let { hint ->
                    val epochMillis = hint
                        .withZoneSameLocal(ZoneId.systemDefault())
                        .withZoneSameInstant(ZoneOffset.UTC)
                        .toEpochSecond() * 1000
                    ensureSelectionIsWithinMinAndMax(epochMillis)
                }
            } ?: ensureSelectionIsWithinMinAndMax(ZonedDateTime.now().toEpochSecond() * 1000)
        }

    override val selectedDay: Int?
        get() = (selectedDate ?: minDate)?.dayOfMonth

    override val selectedHour: Int
        get() = (selectedTime?.hour ?: hintDateTime?.hour ?: minTime?.hour ?: LocalTime.MIN.hour)

    override val selectedMinute: Int
        get() = (selectedTime?.minute ?: hintDateTime?.minute ?: minTime?.minute ?: LocalTime.MIN.minute)

    override val selectedMonth: Int?
        get() = (selectedDate ?: minDate)?.monthValue

    override val selectedYear: Int?
        get() = (selectedDate ?: minDate)?.year

    override val selectionForDisplay: String?
        get() {
            return if (isDateOnly) {
                selectedDate?.format(dateOnlyFormatterForPresentation)
            } else {
                if (selectedDateTimeInUTC == null) {
                    // In date-time mode, when the moment is not complete yet (for example, only a
                    // date has been stored), this shows the date at the selected time or at
                    // midnight.
                    makeLocalDateTimeFromSelection()?.format(dateTimeFormatterForPresentation)
                } else {
                    selectedDateTimeInUTC?.withZoneSameInstant(ZoneId.systemDefault())
                        ?.let { zonedDateTime ->
                            if (isDateOnly) {
                                zonedDateTime.toLocalDate()?.format(dateOnlyFormatterForPresentation)
                            } else {
                                zonedDateTime.toLocalDateTime()?.format(dateTimeFormatterForPresentation)
                            }
                        }
                }
            }
        }

    override val selectionForResultSafe: String?
        get() = getSelectionForResult()

    override val selectionForResultUnsafe: String?
        get() = getSelectionForResult(false)

    override fun hasSelectedTime(): Boolean {
        return selectedTime != null
    }

    override fun hasResultOrSelection(): Boolean {
        // In date-time mode a result needs the UTC moment, which exists only once both a date and
        // a time have been stored.
        return selectedDateTimeInUTC != null || (isDateOnly && selectedDate != null)
    }
    override fun isSelectedDateBetweenMinAndMax(): Boolean {
        selectedDate?.let { selectedDate ->
            val selectedIsBefore = selectedDate.isBefore(minDate)
            val selectedIsAfter = selectedDate.isAfter(maxDate)
            return !(selectedIsBefore || selectedIsAfter)
        }
        return false
    }

    override fun isSelectedDateTimeBetweenMinAndMax(): Boolean {
        selectedDate?.let { date ->
            selectedTime?.let { time ->
                val currentDateTime = LocalDateTime.of(date, time)
                val minimum = if (minDate != null && minTime != null) LocalDateTime.of(minDate, minTime) else null
                val maximum = if (maxDate != null && maxTime != null) LocalDateTime.of(maxDate, maxTime) else null

                // A missing minimum or maximum counts as no limit. Returns false when either the
                // date or the time is missing.
                val selectedIsBefore = minimum?.let { m ->
                    currentDateTime.isBefore(m)
                } ?: false
                val selectedIsAfter = maximum?.let { m ->
                    currentDateTime.isAfter(m)
                } ?: false

                return !(selectedIsBefore || selectedIsAfter)
            }
        }
        return false
    }

    /**
     * Sets selected date and updates result.
     */
    override fun storeSelectedDate(year: Int, month: Int, day: Int) {
        selectedDate = LocalDate.of(year, month, day)
        updateResultFromLocalDateAndTime()
    }

    /**
     * Sets selected time and updates result.
     */
    override fun storeSelectedTime(hour: Int, minute: Int) {
        // Seconds are always set to zero.
        selectedTime = LocalTime.of(hour, minute, 0)
        updateResultFromLocalDateAndTime()
    }

    override fun storeSelectedDate(selection: Long) {
        val zoneId = ZoneOffset.UTC
        // The millis are read in UTC, so the calendar day does not shift with the device zone.
        selectedDate = Instant.ofEpochMilli(selection).atOffset(zoneId).toLocalDate()
        updateResultFromLocalDateAndTime()
    }
}
