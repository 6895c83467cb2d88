/*
 * Wraps the MdAxon client for one study session. fetchStudy downloads the study on the IO
 * dispatcher and caches it. It then copies the study's name, invite, televisit and principal text
 * color settings into PatientAppPreferences and passes the study to ResourcesManager. Later calls
 * read that cached study, so fetchStudy must succeed first: studyPreferredLocale and
 * fetchStudyResources throw IllegalStateException without it, and fetchAssets returns false.
 * downloadStudySubjectInformation caches the subject info that preferredLocaleList checks first.
 */
package com.lorvirix.axon.flask.repositories

import android.graphics.Color
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.flask.models.Resource
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.resourcesmanager.ResourcesManager
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.managers.assets.AssetDownloader
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.StudySubjectInfo
import com.lorvirix.axon.model.study.SignedConsentInfo
import com.lorvirix.axon.model.study.Study
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.StringPropertyInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StudyRepository(private val resourcesManager: ResourcesManager, private val axon: MdAxon, private val assetDownloader: AssetDownloader, private val preferences: PatientAppPreferences) {

    companion object {
        const val TAG = "StudyRepository"
    }

    var study: Study? = null
        private set
    var studySubjectInfo: StudySubjectInfo? = null
        private set

    suspend fun fetchStudy(): AxonResult<Study> {

        Log.d(TAG, "Fetching study info")
        return withContext(Dispatchers.IO) {
            // The !! turns a null result into a NullPointerException; other failures come back as
            // AxonResult values.
            axon.downloadStudyInformation()!!
        }.also { result ->
            if (result is AxonResult.Success) {
                Log.d(TAG, "Study info downloaded ... processing")
                this.study = result.data
                preferences.currentStudyName = result.data.name
                preferences.studyRequiresInvite = result.data.requiresInvite()
                preferences.isTelevisitEnabled = result.data.televisitSupport()
                val configuration = study!!.valueForPropertyWithName("c_configuration")
                if (null != configuration) {
                    // The cast throws ClassCastException if c_configuration holds something other
                    // than a map.
                    val color: StringPropertyInstance? = (configuration as Map<*, *>)["c_principal_text_color"] as StringPropertyInstance?
                    if (null != color) {
                        // The stored value has no leading '#', so one is prepended: a value of
                        // "FF0000" becomes "#FF0000". Color.parseColor throws
                        // IllegalArgumentException on a string it cannot parse.
                        preferences.themeColorTextPrincipal = Color.parseColor("#${color.value}")
                    }
                }
                // Resources are processed inside the same suspend call, so fetchStudy returns only
                // after processing finishes, and only for a successful download.
                withContext(Dispatchers.IO) {
                    resourcesManager.processResources(result.data)
                }
            }
        }
    }

    suspend fun verifyInvitationPin(email: String, accessCode: String): AxonResult<Boolean> {
        return withContext(Dispatchers.IO) {
            axon.verifyInvitationPin(email, accessCode)
        }
    }

    suspend fun downloadStudySubjectInformation(): AxonResult<StudySubjectInfo> {
        return withContext(Dispatchers.IO) {
            axon.downloadStudySubjectInformation()!!
        }.also {
            if (it is AxonResult.Success) {
                // An Error result leaves any previously cached subject info in place.
                studySubjectInfo = it.data
            }
        }
    }

    // Site locales take precedence; falls back to the study's locales when the site has none
    val preferredLocaleList: List<String>
        get() = studySubjectInfo?.site?.supportedLocales.let {
            // isNullOrEmpty covers a missing subject info, a missing site and an empty list alike.
            // The fallback throws if no study has been fetched.
            if (it.isNullOrEmpty()) {
                studyPreferredLocale
            } else {
                it
            }
        }

    suspend fun fetchConsentDocuments(): AxonResult<List<SignedConsentInfo>> {
        return withContext(Dispatchers.IO) {
            axon.getConsentDocumentsForCurrentStudy()
        }
    }

    val studyConfiguration: StudyConfiguration?
        get() = resourcesManager.studyConfiguration

    val studyInformation: List<Resource>?
        get() = resourcesManager.studyInformation

    val studyResources: List<Resource>?
        get() = resourcesManager.studyResources

    @VisibleForTesting
    val studyPreferredLocale: List<String>
        get() {
            val currentStudy = study ?: throw IllegalStateException("Study object was not set, please fetch study info first")
            // A study with no locales yields an empty list rather than null.
            return currentStudy.supportedLocales ?: emptyList()
        }

    suspend fun fetchAssets(): Boolean {
        return withContext(Dispatchers.IO) {
            study?.id?.stringRepresentation()?.let { studyId ->
                val result = assetDownloader.download(studyId)
                when (result) {
                    is AxonResult.Success -> {
                        // Returns true only when every downloaded pair has a null second element.
                        // A single non-null second makes the result false.
                        result.data.firstOrNull { asset ->
                            asset.second != null
                        } == null
                    }
                    is AxonResult.Error -> {
                        false
                    }
                }
            } ?: false
        }
    }

    suspend fun leaveStudy(): Fault? {
        return withContext(Dispatchers.IO) {
            axon.leaveStudy()
        }
    }

    suspend fun fetchStudyResources(): GetResourcesResponse {
        // Reprocesses the already cached study rather than downloading it again.
        val currentStudy = checkNotNull(study) { "Study object was not set, please fetch study info first" }
        withContext(Dispatchers.IO) {
            resourcesManager.processResources(currentStudy)
        }

        val failedList = resourcesManager.failedResources
        // Any failed resource fails the whole response with no list. A null failure list counts as
        // success.
        return if (failedList != null && failedList.isNotEmpty()) {
            GetResourcesResponse(false, null)
        } else {
            GetResourcesResponse(true, resourcesManager.studyResources)
        }

    }

    /**
     * The cached study and studySubjectInfo fields are not cleared here.
     */
    fun reset() {
        resourcesManager.reset()
        preferences.clearAll()
    }


}
