/*
 * Keeps the preferred locale and time zone in step across local storage, the error-message
 * repository, the Cortex client and date formatting, and sends them to the user's public-user
 * record on the server. The report methods compare a new value with the stored one and only store
 * and upload it when it differs. Fault localization looks up a translated message by error code.
 * Otherwise it builds text from the fault's reason, its subfault reasons and its message, and
 * falls back to a generic resource string.
 */
package com.lorvirix.axon.delegates

import android.content.Context
import android.util.Log

import androidx.annotation.VisibleForTesting

import com.google.gson.JsonObject
import com.lorvirix.axon.Axon
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.localization.ErrorMessageRepository
import com.lorvirix.axon.utils.DateTimeFormatFactory
import com.lorvirix.axon.utils.LocalizationUtils
import com.lorvirix.cortex.api.MdCortex
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.CortexUtils

internal class LocalizationDelegateImpl(private val context: Context,
                                        private val cortex: MdCortex,
                                        private val errorMessageRepository: ErrorMessageRepository,
                                        private val dateTimeFormatFactory: DateTimeFormatFactory,
                                        private val cortexUtils: CortexUtils,
                                        private val sessionInfo : AxonSessionInfo,
                                        private val localizationUtils: LocalizationUtils) : LocalizationDelegate {

    companion object {
        const val TAG = "LocalizationDelegate"
    }

    /**
     * Pushes the locale to all four holders in turn; the date-format factory is reloaded last,
     * after the stored locale has been written.
     */
    override fun setPreferredLocale(locale: String) {
        localizationUtils.setPreferredLocale(context, locale)
        errorMessageRepository.setLocale(locale)
        cortex.preferredLocale = locale
        dateTimeFormatFactory.reloadPreferredLocale()
    }

    /**
     * An unchanged locale is ignored, so nothing is uploaded when the value already matches what
     * is stored.
     */
    override suspend fun reportNewPreferredLocale(newPreferredLocale: String) {
        if (newPreferredLocale != localizationUtils.getPreferredLocale(context)) {
            setPreferredLocale(newPreferredLocale)
            reportTimeZoneAndLocale()
        }
    }

    override suspend fun reportNewTimeZone(newTimeZone : String) {
        if (newTimeZone != localizationUtils.getTimeZone(context)) {
            setTimeZone(newTimeZone)
            reportTimeZoneAndLocale()
        }
    }

    @VisibleForTesting
    fun setTimeZone(timeZone: String) {
        localizationUtils.setTimeZone(context, timeZone)
    }

    override suspend fun reportTimeZoneAndLocale() {
        val user = cortex.currentUser
        // Uses the signed-in user's public id and falls back to the session token; nothing is sent
        // when neither gives a non-blank token or Axon is not initialized.
        val publicUserToken = user?.getPublicUserId() ?: sessionInfo.publicUserToken
        if (!publicUserToken.isNullOrBlank() && Axon.initialized) {
            val route = cortexUtils.routeFromComponents("routes", "c_public_users", publicUserToken)
            val tz = localizationUtils.getTimeZone(context)
            val locale = localizationUtils.getPreferredLocale(context)
            val json = getJsonObject(tz, locale)
            // Sends a PUT with both stored values to routes/c_public_users/<token>; a failure is
            // only logged, not retried or returned.
            val result = cortex.put(route, null, json)
            when (result) {
                is CortexResult.Success -> Log.i(TAG, "SUCCESS: TZ And Locale sent!")
                is CortexResult.Error -> Log.e(TAG, "ERROR: Could not send TZ And Locale")
            }
        }
    }

    @VisibleForTesting
    fun getJsonObject(timeZone: String?, locale: String?): JsonObject {
        val json = JsonObject()
        json.addProperty("c_locale", locale)
        json.addProperty("c_tz", timeZone)
        return json
    }

    /**
     * Returns null for a null fault or for one whose errCode and code are both blank; a given
     * locale is applied to the repository before the lookup.
     */
    override fun getLocalizedError(fault: Fault?, locale: String?): String? {
        if (fault == null) return null
        if (!fault.errCode.isNullOrBlank() || !fault.code.isNullOrBlank()) {
            if (locale != null) errorMessageRepository.setLocale(locale)
            // errCode is used whenever it is non-null; otherwise code is used.
            val errCode = fault.errCode ?: fault.code
            val errorMessage = errorMessageRepository.getMessage(errCode!!)
            return if (errorMessage.isNullOrEmpty()) extractMessageFrom(fault) else errorMessage
        } else {
            return null
        }
    }

    private fun getReasonWithSubFaultsIfExist(fault: Fault?): String? {
        val sb = StringBuffer()

        val reason = fault?.reason
        if (reason != null) {
            sb.append(reason)
        }

        val subfaults = fault?.subfaults
        if (subfaults != null) {
            var index = 0
            // Example: reason "A" with subfaults whose reasons are "B" and "C" gives
            // "A\n\nB\n\nC\n\n"; the result is null only when nothing was appended.
            subfaults.forEach {
                if (index == 0) {
                    sb.append("\n\n")
                }
                sb.append(it.reason)
                sb.append("\n\n")
                index++
            }
        }

        return if (sb.isEmpty()) null else sb.toString()
    }

    private fun extractMessageFrom(fault: Fault): String {
        val message = fault.message
        val reason = getReasonWithSubFaultsIfExist(fault)
        // Example: reason "A" and message "M" give "A\nM"; when the two are equal, the text is
        // shown once.
        return when {
            (reason != null && reason == message) -> reason
            (reason != null && message != null) -> "$reason\n$message"
            (reason != null) -> reason
            message != null -> message
            else -> context.resources.getString(R.string.md_generic_error)
        }
    }
}
