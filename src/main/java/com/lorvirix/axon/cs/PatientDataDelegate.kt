/*
 * Suspending lookup of an account's patient data, where the result may be null.
 */
package com.lorvirix.axon.cs

interface PatientDataDelegate {
    suspend fun getPatientData(accountId: String): PatientData?
}
