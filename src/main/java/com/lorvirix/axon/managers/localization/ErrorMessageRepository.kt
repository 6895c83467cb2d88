/*
 * Declares storage for localized error messages, keyed by error code and then by locale. A current
 * locale and a fallback locale are used when looking up a message.
 */
package com.lorvirix.axon.managers.localization

import androidx.annotation.Nullable
import com.lorvirix.axon.model.study.Study

interface ErrorMessageRepository {

    fun initializeWith(study: Study, locale: String?, fallbackLocale: String? = null, data: Map<String, Map<String, String>>)
    fun updateLocalizedMap(study: Study, data: Map<String, Map<String, String>>)
    fun setFallbackLocale(fallbackLocale: String?)
    fun setLocale(locale: String)
    @Nullable
    fun getMessage(errorKey: String): String?
}
