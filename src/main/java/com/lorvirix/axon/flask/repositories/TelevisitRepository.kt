/*
 * Reports whether any scheduled calls exist, and treats an API error as no calls.
 */
package com.lorvirix.axon.flask.repositories

import com.lorvirix.axon.flask.repositories.televisit.TeleVisitApi
import com.lorvirix.axon.model.AxonResult

class TelevisitRepository(private val teleVisitApi: TeleVisitApi) {

    suspend fun checkForScheduledCallList(): Boolean {
        val scheduledCallListResult = teleVisitApi.getScheduledCallList()

        // On success the boolean payload is returned directly.
        return when (scheduledCallListResult) {
            is AxonResult.Success -> scheduledCallListResult.data
            is AxonResult.Error -> false
        }
    }
}
