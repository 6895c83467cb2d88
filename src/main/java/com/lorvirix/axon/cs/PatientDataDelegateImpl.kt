/*
 * Runs GetPatientDataCommand and unwraps its response, yielding null when the wrapper carries no
 * patient data.
 */
package com.lorvirix.axon.cs

internal class PatientDataDelegateImpl(private val getPatientDataCommand: GetPatientDataCommand) : PatientDataDelegate {
    override suspend fun getPatientData(accountId: String): PatientData? {
        return getPatientDataCommand.execute(accountId).patientData
    }
}
