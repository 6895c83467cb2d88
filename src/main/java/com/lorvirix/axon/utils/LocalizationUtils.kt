/*
 * Stores the chosen locale and time zone as strings in the default shared preferences, and turns
 * the stored locale into Locale objects, localized strings, wrapped contexts and java.time
 * formatters. The formatter extensions read the locale through Context.getLocale, which parses the
 * stored value itself, while wrapLocaleContext goes through toLocale. Until a locale is set, both
 * paths use the device default.
 */
package com.lorvirix.axon.utils

import android.content.Context
import android.content.ContextWrapper
import android.preference.PreferenceManager
import androidx.annotation.StringRes
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.toLocale
import com.lorvirix.axon.flask.utils.wrap
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale

/**
 * The preferred locale and time zone of the SDK, kept in the default shared preferences; strings
 * and contexts in that locale through flask's LocaleUtils.
 */
class LocalizationUtils {

    companion object {
        /**
         * These are the preference keys; the getters give null until the matching setter has run.
         */
        const val PREFERRED_LOCALE = "preferred_locale"
        const val TIME_ZONE = "time_zone"
    }

    private fun prefs(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)

    fun getPreferredLocale(context: Context): String? = prefs(context).getString(PREFERRED_LOCALE, null)

    fun setPreferredLocale(context: Context, locale: String) {
        // apply writes to disk in the background, but a getPreferredLocale call made right after
        // already sees the new value.
        prefs(context).edit().putString(PREFERRED_LOCALE, locale).apply()
    }

    fun getTimeZone(context: Context): String? = prefs(context).getString(TIME_ZONE, null)

    fun setTimeZone(context: Context, timeZone: String) {
        prefs(context).edit().putString(TIME_ZONE, timeZone).apply()
    }

    fun getLocaleFromString(locale: String?): Locale = locale?.toLocale() ?: Locale.getDefault()

    fun getLocalizedString(context: Context, @StringRes id: Int, vararg args: Any): String =
        context.getLocalizedString(getPreferredLocale(context) ?: Locale.getDefault().toString(), id, *args)

    fun wrapLocaleContext(context: Context): Context =
        ContextWrapper(context).wrap(getLocaleFromString(getPreferredLocale(context)))
}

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
            when {
                it.contains("_") -> it.split("_")
                it.contains("-") -> it.split("-")
                else -> listOf()
            }
        }.orEmpty()

    return if (split.size > 1) {
        // For en_US_POSIX the split has three parts and only language and country are used; a bare
        // "en" gives an empty split and falls to the default.
        Locale(split[0], split[1])
    } else {
        Locale.getDefault()
    }
}
