package com.lorvirix.axon.cs

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lorvirix.axon.MdAxon

/**
 * Repository for getting patient data
 */
class PatientDataRepository internal constructor(private val axon: MdAxon) {
    /**
     * Exposed read-only; fetchPatientData writes it by casting back to MutableLiveData.
     */
    val patientData: LiveData<PatientData> = MutableLiveData<PatientData>()

    /**
     * Fetches the patient data for the given account and posts it to [patientData]
     */
    suspend fun fetchPatientData(accountId: String): PatientData? {
        val data = axon.getPatientData(accountId)
        // A null result keeps the last posted value; postValue works off the main thread.
        data?.let {
            (patientData as MutableLiveData<PatientData>).postValue(it)
        }

        return data
    }

}
