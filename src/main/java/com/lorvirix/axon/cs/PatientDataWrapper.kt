/*
 * Response envelope whose nullable patient record sits under the "data" key.
 */
package com.lorvirix.axon.cs

import com.google.gson.annotations.SerializedName

internal data class PatientDataWrapper(@SerializedName("data") val patientData: PatientData?)
