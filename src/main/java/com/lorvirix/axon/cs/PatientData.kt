/*
 * Gson-mapped patient record holding reward point counts, treatment history and journey number,
 * each bound to its own JSON key.
 */
package com.lorvirix.axon.cs

import com.google.gson.annotations.SerializedName

data class PatientData(
    @SerializedName("c_reward_count") val rewardCurrentPoints: Int,
    @SerializedName("c_reward_count_todate") val rewardTodayPoints: Int,
    @SerializedName("total_points") val rewardCollectivePoints: Int,
    @SerializedName("all_treatments") val treatmentList: List<TreatmentRecord>,
    @SerializedName("c_journey_number") val journeyNumber: Int
)
