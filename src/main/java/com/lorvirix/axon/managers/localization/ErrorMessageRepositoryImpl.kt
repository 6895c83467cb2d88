/*
 * Keeps a map from error key to per-locale messages, together with the current and fallback
 * locales, and answers lookups against them. initializeWith or updateLocalizedMap must supply data
 * before getMessage can return anything.
 */
package com.lorvirix.axon.managers.localization

import com.lorvirix.axon.model.study.Study

class ErrorMessageRepositoryImpl : ErrorMessageRepository {
    private var study: Study? = null
    private var data: Map<String, Map<String, String>> = HashMap()
    private var fallbackLocale: String? = null
    private var locale: String? = null

    override fun initializeWith(study: Study, locale: String?, fallbackLocale: String?, data: Map<String, Map<String, String>>) {
        this.study = study
        this.locale = locale
        // Without an explicit fallback, the current locale is reused as the fallback.
        this.fallbackLocale = fallbackLocale ?: locale
        this.data = data
    }

    override fun updateLocalizedMap(study: Study, data: Map<String, Map<String, String>>) {
        this.study = study
        this.data = data
    }

    override fun setFallbackLocale(fallbackLocale: String?) {
        // A null argument copies the locale as it is now; a later setLocale does not update the
        // fallback.
        this.fallbackLocale = fallbackLocale ?: locale
    }

    override fun setLocale(locale: String) {
        this.locale = locale
    }

    /**
     * a helper to retrieve a message from the localized error
     * messages map.
     *
     * @param errorKey the error code.
     * @return a localized error message, for the current set locale.
     */
    override fun getMessage(errorKey: String): String? {
        // Tries the exact locale, then the same locale with underscores turned into hyphens, then
        // the fallback. Example: "en_US" tries "en_US", then "en-US", then the fallback. Returns
        // null when no locale is set, the data is empty, or nothing matches.
        return if ((locale != null || fallbackLocale != null) && data.isNotEmpty()) {
            val map = data[errorKey]
            val localeHyphen = locale?.replace("_", "-")
            (map?.get(locale)
                    ?: map?.get(localeHyphen)
                    ?: data[errorKey]?.get(fallbackLocale)
                    )
        } else null
    }

}
