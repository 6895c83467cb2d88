/*
 * Loads the session's current study from the Cortex API and turns it into a Study, whose localized
 * error map is handed to the error message repository. It also fetches study subject info and
 * unenrolls the current user from the study. Study loading is layered: downloadStudyInformation
 * calls fetchStudyInformation, which calls getStudyInformation, which issues the GET. Each layer
 * passes faults upward as AxonResult.Error. Shared state lives in sessionInfo: studyId,
 * invitationToken and publicUserToken are read from it, and the invitation token is also written
 * there.
 */
package com.lorvirix.axon.delegates

import android.content.Context
import com.google.gson.JsonObject
import com.lorvirix.axon.AxonObjectFactory
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.managers.localization.ErrorMessageRepository
import com.lorvirix.axon.managers.notification.UserNotificationManager
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitUploader
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.StudySubjectInfo
import com.lorvirix.axon.model.study.Study
import com.lorvirix.axon.utils.asLegacyFault
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.axon.utils.JsonParseException
import com.lorvirix.cortex.api.APIParameterFactory
import com.lorvirix.cortex.api.MdCortex
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class StudyDelegateImpl(
    val context: Context,
    val sessionInfo: AxonSessionInfo,
    val accountDelegate: AccountDelegate,
    val objectFactory: AxonObjectFactory,
    val errorMessageRepository: ErrorMessageRepository,
    val notificationManager : UserNotificationManager,
    val googleFitUploader: GoogleFitUploader,
    val cortex: MdCortex,
    val cortexUtils: CortexUtils,
    val axonUtils2: AxonUtils2) : StudyDelegate {

    companion object {
        const val TAG = "StudyDelegateImpl"
    }

    /**
     * When the study has no localized error map, the repository is left unchanged.
     */
    private fun updateLocalizedErrorRepositoryWith(study: Study) {
        val errorMap = study.localizedErrorMap ?: return
        errorMessageRepository.updateLocalizedMap(study, errorMap)
    }

    /**
     * With no studyId in the session, FAULT_NO_STUDY is returned and no request is made. On
     * success, the error repository is updated before the study is returned.
     */
    override suspend fun downloadStudyInformation(): AxonResult<Study> {
        return sessionInfo.studyId?.let {
            when(val result = fetchStudyInformation(it)){
                is AxonResult.Success -> {
                    updateLocalizedErrorRepositoryWith(result.data)
                    AxonResult.Success(result.data)
                }
                is AxonResult.Error -> AxonResult.Error(result.fault)
            }
        } ?: AxonResult.Error("FAULT_NO_STUDY".asLegacyFault())
    }

    override suspend fun downloadStudySubjectInformation(): AxonResult<StudySubjectInfo> {
        // The invitation token is read through the property below, so it comes from sessionInfo.
        return accountDelegate.requestStudySubjectInfo(null, null, invitationToken)
    }

    suspend fun fetchStudyInformation(studyId: String): AxonResult<Study> {
        return when(val result = getStudyInformation(studyId)){
            is AxonResult.Success -> {
                // A null instance from the API and a null from createStudy both end in
                // FAULT_OBJECT_CREATION_ERROR.
                val study = result.data?.let {objectFactory.createStudy(it)}
                if(study != null) {
                    AxonResult.Success(study)
                }else{
                    AxonResult.Error(Fault(StudyDelegateImpl::class.java.name, "FAULT_OBJECT_CREATION_ERROR",
                            "Cannot find study", "/", null, null))
                }

            }
            is AxonResult.Error -> AxonResult.Error(result.fault)
        }
    }

    /**
     * Backed by sessionInfo, so the value is shared with anything else holding the same session
     * object.
     */
    override var invitationToken: String?
        get() = sessionInfo.invitationToken
        set(value) {
            sessionInfo.invitationToken = value
        }

    suspend fun getStudyInformation(studyId: String): AxonResult<ObjectInstance?> {
        val route = cortexUtils.routeFromComponents("c_studies", studyId)
        // Selects the study by id and asks for the c_localized_faults path to be included in the
        // response.
        val params = APIParameterFactory.parametersWithCustomParameters("c_study", studyId).also {
            it.addParameters(APIParameterFactory.parametersWithIncludePaths(
                    null, "c_localized_faults"))
        }

        return when(val result = cortex.get(route, params)){
            is CortexResult.Success -> {
                // A parse failure is caught and returned as an Error carrying the exception's
                // fault, so it is not thrown to the caller.
                try {
                    AxonResult.Success(axonUtils2.getObjectInstanceFromResponseBody(result.data))
                }catch (jpe: JsonParseException){
                    AxonResult.Error(jpe.fault)
                }
            }
            is CortexResult.Error -> AxonResult.Error(result.fault)
        }
    }

    override suspend fun leaveStudy(): Fault? {

        val enrollmentIdentifierType : String
        val enrollmentIdentifierId : String

        // A signed-in account takes precedence over a public user token. With neither,
        // ILLEGAL_PARAMETERS is returned before studyId is even checked.
        when {
            cortex.currentUser != null -> {
                enrollmentIdentifierType = "account"
                enrollmentIdentifierId = cortex.currentUser!!.id.stringRepresentation()
            }
            !sessionInfo.publicUserToken.isNullOrEmpty() -> {
                enrollmentIdentifierType = "c_public_user"
                enrollmentIdentifierId = sessionInfo.publicUserToken!!
            }
            else -> {
                return "ILLEGAL_PARAMETERS".asLegacyFault()
            }
        }

        // A missing studyId also yields ILLEGAL_PARAMETERS, and nothing is posted.
        if (sessionInfo.studyId == null) {
            return "ILLEGAL_PARAMETERS".asLegacyFault()
        }

        // For a signed-in user the body looks like {"c_study": studyId, "account": userId}. The
        // second key is "c_public_user" when the public token is used.
        val json = JsonObject().let {
            it.addProperty("c_study", sessionInfo.studyId)
            it.addProperty(enrollmentIdentifierType, enrollmentIdentifierId)
            it
        }

        val axonLeaveStudyPath = cortexUtils.routeFromComponents("routes", "leave_study")
        return when (val result = cortex.post(axonLeaveStudyPath, null, json)) {
            is CortexResult.Success -> {
                notificationManager.cancelCurrentScheduledLocalNotifications(context)
                googleFitUploader.stop()
                null
            }
            is CortexResult.Error -> result.fault
        }
    }
}
