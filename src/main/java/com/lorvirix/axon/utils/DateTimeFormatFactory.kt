package com.lorvirix.axon.utils

import android.content.Context
import android.util.Log
import java.time.DateTimeException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.LazyThreadSafetyMode
import kotlin.jvm.JvmField
import org.koin.core.KoinComponent

/**
 * DateTimeFormatFactory supports formatting datetimes for step results into Strings for
 * presentation to the user and formatting those Strings into a format that is over-the-wire compatible
 * with Cortex.  Formatting in the other direction (from Cortex to the UI) is also supported.
 *
 * This class utilizes the java.time classes (new to java 8) and therefore requires that the
 * project support and use those libraries; e.g. API 26, desugaring X, etc. DO NOT use a third party
 * library or anything outside of the official Java Time package.
 *
 * This class also respects the locale passed in with the Participant Profile.
 * The locale derived from that profile will only be used if no previous locale
 * was detected.
 * If you want to reset the locale, call `reloadPreferredLocale()`.
 */
class DateTimeFormatFactory : KoinComponent {

    /**
     * Both are resolved from Koin on first use, not when the factory is built.
     */
    private val context: Context by lazy(LazyThreadSafetyMode.NONE){ getKoin().get() }
    private val localizationUtils: LocalizationUtils by lazy(LazyThreadSafetyMode.NONE){ getKoin().get() }

    @JvmField
    var preferredLocale: Locale? = null

    // parse 'legacy' style date only substeps, format for presentation
    private fun formatLocalDateOnlyForResponse(
        useFormat: FormatStyle, legacyDateOnly: String
    ): String? {
        var formatted: String? = null
        try {
            // Expects an ISO local date such as "yyyy-MM-dd". Logs and returns null if parsing
            // fails.
            val sourceDate: LocalDate = LocalDate.parse(legacyDateOnly)
            val presentationLocalDate: DateTimeFormatter =
                DateTimeFormatter.ofLocalizedDate(useFormat).withLocale(getPreferredLocale())
            formatted = sourceDate.format(presentationLocalDate)
        } catch (e: DateTimeException) {
            Log.e(TAG, "Unable to parse Date Only Step Result ", e)
        }
        return formatted
    }

    // parse a 'legacy' format zoned date time and format it for presentation
    private fun formatLocalDateTimeOnlyForResponse(
        useFormat: FormatStyle, timeFormat: FormatStyle, legacyZonedDateTime: String
    ): String? {

        var formatted: String? = null
        try {
            // Keeps the zone parsed from the string, with no conversion to the device zone. Logs
            // and returns null if parsing fails.
            val sourceZonedDateTime: ZonedDateTime =
                ZonedDateTime.parse(legacyZonedDateTime)
            val presentationZonedDateTime: DateTimeFormatter =
                DateTimeFormatter.ofLocalizedDateTime(useFormat, timeFormat).withLocale(getPreferredLocale())
            formatted = sourceZonedDateTime.format(presentationZonedDateTime)
        } catch (e: DateTimeException) {
            Log.e(
                TAG,
                "Unable to parse DateTime Step 'legacy' result: $legacyZonedDateTime",
                e
            )
        }
        return formatted
    }

    /*
    locked to ensure we instantiate locale once
     */
    @Synchronized
    private fun getPreferredLocale(): Locale {
        // The result is cached until reloadPreferredLocale() clears it.
        if (null == preferredLocale) {
            preferredLocale = localizationUtils.getPreferredLocale(context)?.let {
                localizationUtils.getLocaleFromString(it)
            }
        }
        // Uses the device default if the lookup gave no locale string, or no Locale for that string.
        return preferredLocale ?: Locale.getDefault()
    }

    /**
     * Response is automatically assumed to be in the newer wire format, if it fails to parse as that
     * format, then it will be applied against the 'legacy' parsing option.
     * @param dateStyle FormatStyle, defined by caller
     * @param source String
     * @return String? formatted
     */
    fun formatDateOnlyFromResponse(
        dateStyle: FormatStyle,
        source: String
    ): String? {

        val zonedDateTime: ZonedDateTime?
        try {
            // Only values carrying an offset or zone parse here. A date-only value throws and
            // takes the fallback path.
            zonedDateTime = ZonedDateTime.parse(source)
        } catch (ex: DateTimeException) {
            // The fallback logs and returns null when the date-only parse also fails.
            return formatLocalDateOnlyForResponse(dateStyle, source)
        }

        // use the components and TimeZone (local)
        val presentationZonedDateTime = LocalDateTime.ofInstant(
            zonedDateTime.toInstant(),
            ZoneId.systemDefault()
        )
        // The instant is shifted to the device zone first, so the shown day can differ from the
        // day written in source.
        val presentationLocalDate: DateTimeFormatter =
            DateTimeFormatter.ofLocalizedDate(dateStyle).withLocale(getPreferredLocale())
        return presentationZonedDateTime.format(presentationLocalDate)
    }

    /**
     * Response is automatically assumed to be in the newer wire format, if it fails to parse as that
     * format, then it will be applied against the 'legacy' parsing option.
     * @param dateStyle FormatStyle, defined by caller
     * @param timeStyle FormatStyle, defined by caller
     * @param source String
     * @return String? formatted
     */
    fun formatDateTimeFromResponse(
        dateStyle: FormatStyle, timeStyle: FormatStyle, source: String
    ): String? {
        val zonedDateTime: ZonedDateTime?
        try {
            // Only values carrying an offset or zone parse here. Anything else goes to the
            // fallback, which logs and returns null on failure.
            zonedDateTime = ZonedDateTime.parse(source)
        } catch (ex: DateTimeException) {
            return formatLocalDateTimeOnlyForResponse(dateStyle, timeStyle, source)
        }

        // use the components and TimeZone (local)
        val presentationZonedDateTime = LocalDateTime.ofInstant(
            zonedDateTime.toInstant(),
            ZoneId.systemDefault()
        )
        // Shown in the device zone, unlike the fallback path, which keeps the zone from the
        // string.
        val presentationZonedDateTimeFormat =
            DateTimeFormatter.ofLocalizedDateTime(dateStyle, timeStyle).withLocale(getPreferredLocale())
        return presentationZonedDateTime.format(presentationZonedDateTimeFormat)
    }

    // Formatted String: "09:00:00"

    /**
     * Formats the given hour and minute as an ISO_TIME string
     * @param hour Int
     * @param minute Int
     * @return String formatted
     */
    fun formatTimeForResponse(hour: Int, minute: Int): String? {
        // hour must be 0-23 and minute 0-59, otherwise LocalTime.of throws DateTimeException.
        val time = LocalTime.of(hour, minute)
        return time.format(DateTimeFormatter.ISO_TIME)
    }

    /**
     * Response Time format is ISO_TIME, due to how that's stored by the DatePicker,
     * unconcerned if the hour, minutes are 12hour
     * @param timeFormat FormatStyle, defined by caller
     * @param source String
     * @return String formatted
     */
    fun formatTimeResponseForPresentation(timeFormat: FormatStyle, source: String): String? {
        // A malformed source throws DateTimeParseException, which is not caught here.
        val time: LocalTime = LocalTime.parse(source, DateTimeFormatter.ISO_TIME)
        // -- note, this is expected to parse the 07:00hrs (24Hr) as a 7AM
        val presentationTimeFormat =
            DateTimeFormatter.ofLocalizedTime(timeFormat).withLocale(getPreferredLocale())
        return time.format(presentationTimeFormat)
    }

    /**
     * Response Time is assumed to be in ISO_TIME format
     * @param source String
     * @return Pair<Int, Int>: hoursOfDay, minutes
     */
    fun getHourAndMinuteFromResponse(source: String): Pair<Int, Int> {
        // Seconds and fractions are dropped, so "07:45:30" gives (7, 45).
        val time = LocalTime.parse(source, DateTimeFormatter.ISO_TIME)
        return Pair(time.hour, time.minute)
    }


    @Throws(NumberFormatException::class)
    fun secondsFromHourOfDay(timeOfDay: String): Int {
        // "09:30" gives 34200 and "09:30:15" gives 34215.
        val parts = timeOfDay.split(":")
        var secondsElapsed = 0
        // Fewer than two parts, or a non-numeric part, throws NumberFormatException. Parts after
        // the third are ignored.
        if (parts.size < 2) throw NumberFormatException()
        secondsElapsed += (parts[0].toInt()) * 60 * 60
        secondsElapsed += (parts[1].toInt()) * 60
        if (parts.size == 3) {
            secondsElapsed += parts[2].toInt()
        }
        return secondsElapsed
    }

    /**
     * @param selectedSeconds -- seconds
     * @return [Int] hours, [Int] minutes
     */
    fun hoursAndMinutesFromSeconds(
        selectedSeconds: Int
    ): IntArray {
        // Leftover seconds are dropped, so 34215 gives [9, 30].
        val hours = selectedSeconds / 3600
        val remainder = selectedSeconds % 3600
        val minutes = remainder / 60
        return intArrayOf(hours, minutes)
    }


    fun hoursAndMinutesToSeconds(hour: Int, minute: Int): String {
        // 9 hours and 30 minutes gives "34200". The result is returned as text, not as an Int.
        val seconds = hour * 60 * 60 + minute * 60
        return seconds.toString()
    }

    /*
    clears the preferred locale so it is looked up again on next use
     */
    @Synchronized
    fun reloadPreferredLocale() {
        preferredLocale = null
    }

    companion object {
        private const val TAG = "DateTimeFormatFactory"
    }
}
