/*
 * Resolves string resources in a chosen locale by building a configuration context whose
 * Configuration carries that locale. With no locale it falls back to the context's normal
 * resources. The locale comes either from PatientAppPreferences, fetched through Koin, or from a
 * tag the caller passes, and toLocale turns tags into Locale objects.
 */
package com.lorvirix.axon.flask.utils

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import org.koin.java.KoinJavaComponent.get
import java.util.Locale

fun ContextWrapper.wrap(locale: Locale): ContextWrapper {
    var context = baseContext
    val res = context.resources
    val configuration = res.configuration
    // Also changes the process-wide default locale, not only the returned wrapper.
    Locale.setDefault(locale)
    configuration.setLocale(locale)

    context = context.createConfigurationContext(configuration)

    return ContextWrapper(context)
}

fun Fragment.getLocalizedString(@StringRes id: Int, vararg params: Any) = requireContext().getLocalizedString(id, *params)

fun AndroidViewModel.getLocalizedString(@StringRes id: Int, vararg params: Any) = getApplication<Application>().getLocalizedString(id, *params)


fun Context.getLocalizedString(@StringRes id: Int, vararg params: Any): String {
    val pref = get(PatientAppPreferences::class.java).preferredLocale

    return pref?.let {
        resources.configuration.setLocale(it.toLocale())
        if (params.isNotEmpty()) {
            createConfigurationContext(resources.configuration).resources.getString(id, *params)
        } else {
            createConfigurationContext(resources.configuration).resources.getString(id)
        }

    } ?: if (params.isNotEmpty()) getString(id, *params) else getString(id)
}

fun Context.getLocalizedString(preferredLocale: String?, @StringRes id: Int, vararg args: Any?): String =

    preferredLocale?.let {
        resources.configuration.setLocale(it.toLocale())
        val prefLocal = it.toLocale()

        // Formats with the preferred locale, so numbers in args follow that locale. With a null
        // tag, getString formats with the context's own locale.
        return String.format(prefLocal, createConfigurationContext(resources.configuration).resources.getString(id), *args)

    } ?: getString(id, *args)



/**
 * Only the first two parts are used: "en_US" gives Locale("en", "US"), "pt-BR" splits on "-" to
 * give Locale("pt", "BR"), and "en" with no separator falls back to Locale.getDefault().
 */
fun String.toLocale(): Locale {

    val parts = when {
        contains("_") -> split("_")
        contains("-") -> split("-")
        else -> listOf()
    }

    return when {
        parts.size > 1 -> Locale(parts[0], parts[1])
        else -> Locale.getDefault()
    }
}
