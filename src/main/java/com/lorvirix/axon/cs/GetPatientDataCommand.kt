/*
 * Fetches an account's patient data through the Koin-provided PatientDataApi and returns the raw
 * response wrapper.
 */
package com.lorvirix.axon.cs

import org.koin.core.KoinComponent
import org.koin.core.get

internal class GetPatientDataCommand : KoinComponent {

    suspend fun execute(accountId: String): PatientDataWrapper {
        return get<PatientDataApi>().getPatientDataByAccount(accountId)
    }
}
