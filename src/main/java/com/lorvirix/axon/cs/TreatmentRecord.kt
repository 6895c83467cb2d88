/*
 * Holds a timestamp and a location as strings, read and written by Gson under those JSON names.
 */
package com.lorvirix.axon.cs

import com.google.gson.annotations.SerializedName

data class TreatmentRecord(@SerializedName("timestamp")
                   val timestamp: String,
                   @SerializedName("location")
                   val location: String)
