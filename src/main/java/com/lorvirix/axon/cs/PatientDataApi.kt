/*
 * Retrofit endpoint that GETs patient data, sending the account id as a query parameter.
 */
package com.lorvirix.axon.cs

import retrofit2.http.GET
import retrofit2.http.Query

internal interface PatientDataApi {
    @GET("routes/patient_data")
    suspend fun getPatientDataByAccount(@Query("accountId") accountId: String): PatientDataWrapper
}
