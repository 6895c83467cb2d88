package com.lorvirix.axon.utils

import android.content.Context
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Medium date style, formatted for the preferred locale from getLocale().
 */
fun Context.createLocalizedDateFormat(): DateTimeFormatter = DateTimeFormatter
    .ofLocalizedDate(FormatStyle.MEDIUM)
    .withLocale(getLocale())

fun Context.createLocalizedDateTimeFormat(): DateTimeFormatter =
    DateTimeFormatterBuilder()
        .appendLocalized(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .toFormatter(getLocale())

fun Context.createLocalizedTimeFormat(): DateTimeFormatter = DateTimeFormatter
    .ofLocalizedTime(FormatStyle.SHORT)
    .withLocale(getLocale())

// Parses a preferred locale such as "en_US" or "en-US"; falls back to the device default.
fun Context.getLocale(): Locale? {
    val split = LocalizationUtils()
        .getPreferredLocale(this)
        ?.let {
            // Underscore is checked first. A string with neither separator gives an empty list,
            // which falls back to the default.
            when {
                it.contains("_") -> it.split("_")
                it.contains("-") -> it.split("-")
                else -> listOf()
            }
        }.orEmpty()

    // Only the first two parts are used: "en_US_POSIX" gives language "en" and country "US", while
    // a lone "en" falls back to the default.
    return if (split.size > 1) {
        Locale(split[0], split[1])
    } else {
        Locale.getDefault()
    }
}
