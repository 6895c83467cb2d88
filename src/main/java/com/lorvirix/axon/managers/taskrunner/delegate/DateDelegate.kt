package com.lorvirix.axon.managers.taskrunner.delegate

import androidx.annotation.VisibleForTesting

interface DateDelegate {
    /**
     * the default date to use in the field input, if not (or incorrectly) specified
     */
    val inputHint: String?

    /**
     * maximum date allowed, derived from step header's maxdate
     */
    val maxStepDateForPresentation: String?

    /**
     * the maximum date allowed in Milliseconds, derived from step header's maxdate
     */
    val maxStepDateInMillis: Long

    /**
     * minimum date and maximum date allowed, derived from step header's mindate/maxdate
     */
    val minMaxLocalDateTimeForPresentation: Pair<String?, String?>

    /**
     * minimum date allowed, derived from step header's mindate
     */
    val minStepDateForPresentation: String?

    /**
     * the minimum date allowed in Milliseconds, derived from step header's mindate
     */
    val minStepDateInMillis: Long

    /**
     * Selected moment in epoch millis, falling back to the hint or the current time, clamped to
     * the min/max range.
     */
    val selectedDateTimeMillisSafe: Long

    /**
     * the user selected date day
     */
    @get:VisibleForTesting
    val selectedDay: Int?

    /**
     * the user selected hour
     */
    val selectedHour: Int

    /**
     * the user selected minute
     */
    val selectedMinute: Int

    /**
     * the user selected date month
     */
    @get:VisibleForTesting
    val selectedMonth: Int?

    /**
     * the user selected date year
     */
    @get:VisibleForTesting
    val selectedYear: Int?

    val selectionForDisplay: String?

    val selectionForResultSafe: String?

    val selectionForResultUnsafe: String?

    fun hasResultOrSelection():Boolean

    /**
     * whether a start time is associated with this instance, does not make use of hintTime
     */
    fun hasSelectedTime(): Boolean

    /**
     * Compares dates only; false when nothing is selected.
     */
    fun isSelectedDateBetweenMinAndMax(): Boolean

    /**
     * False unless both a date and a time are selected.
     */
    fun isSelectedDateTimeBetweenMinAndMax(): Boolean

    /**
     * Epoch millis; the calendar date is read in UTC.
     */
    fun storeSelectedDate(selection: Long)

    fun storeSelectedDate(year: Int, month: Int, day: Int)

    fun storeSelectedTime(hour: Int, minute: Int)
}
