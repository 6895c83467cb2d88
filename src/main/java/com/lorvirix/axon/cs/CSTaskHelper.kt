/*
 * Bundles the patient data, task execution context and Android context with a mutable answer map,
 * shared through layout steps as their helper.
 */
package com.lorvirix.axon.cs

import android.content.Context
import com.lorvirix.axon.managers.taskrunner.TaskExecutionContext

class CSTaskHelper(
    val patientData: PatientData,
    val taskExecutionContext: TaskExecutionContext,
    val context: Context
) {
    val trackedAnswersMap = hashMapOf<String, String>()

    companion object {
        const val ANSWER_JOURNEY_NUMBER = "journey_number"
    }
}
