/*
 * Declares suspend lookups of signed consent documents, either the one tied to a task id or all
 * those for the current study.
 */
package com.lorvirix.axon.delegates

import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.study.SignedConsentInfo
import com.lorvirix.cortex.model.primitives.ObjectId

interface ConsentDelegate {

    suspend fun getConsentDocumentForTask(taskId: ObjectId): AxonResult<SignedConsentInfo>
    suspend fun getConsentDocumentsForCurrentStudy(): AxonResult<List<SignedConsentInfo>>

}
