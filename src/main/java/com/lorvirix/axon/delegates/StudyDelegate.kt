package com.lorvirix.axon.delegates

import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.StudySubjectInfo
import com.lorvirix.axon.model.study.Study
import com.lorvirix.cortex.model.Fault

/**
 * Return types are nullable, so callers must handle a null result as well as an error result.
 */
interface StudyDelegate {

    /**
     * Sets the invitation token used to access study data.
     */
    var invitationToken: String?

    /**
     * Downloads the study from Cortex.
     */
    suspend fun downloadStudyInformation() : AxonResult<Study>?

    /**
     * Downloads the studySubject from Cortex.
     */
    suspend fun downloadStudySubjectInformation() : AxonResult<StudySubjectInfo>?

    /**
     * Leaves the study.
     */
    suspend fun leaveStudy() : Fault?
}
