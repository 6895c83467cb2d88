/*
 * Declares how the preferred locale and time zone are stored and reported to the server, and how
 * faults are turned into localized text.
 */
package com.lorvirix.axon.delegates

import com.lorvirix.cortex.model.Fault

interface LocalizationDelegate {
    fun setPreferredLocale(locale: String)
    suspend fun reportNewPreferredLocale(newPreferredLocale: String)
    suspend fun reportNewTimeZone(newTimeZone: String)
    suspend fun reportTimeZoneAndLocale()
    fun getLocalizedError(fault: Fault?, locale: String?): String?
}
