/*
 * Backs the welcome screen by exposing the study configuration, study information and the locally
 * stored organization logo, and by recording that the user joined. On creation it listens to the
 * notification bus in viewModelScope and fires loadOrgLogo when the logo-download code arrives, so
 * the UI can call getOrgLogo() again.
 */
package com.lorvirix.axon.flask.ui.welcome

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.models.Resource
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.LocalizationRepository
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.FileUtils
import com.lorvirix.cortex.event.NotificationBus
import java.io.File
import kotlinx.coroutines.launch

class WelcomeViewModel(
    private val app: Application,
    private val userRepository: UserRepository,
    private val studyRepository: StudyRepository,
    private val localizationRepository: LocalizationRepository,
    private val notificationBus: NotificationBus,
    private val fileUtils: FileUtils
) : AndroidViewModel(app) {

    val loadOrgLogo: SingleLiveEvent<Unit> = SingleLiveEvent()

    init {
        viewModelScope.launch {
            // signal a reload of the organization logo once its download completes
            notificationBus.listen {
                // Any other notification code is ignored.
                when (it.code) {
                    "org_logo_download_complete" -> {
                        // postValue lets this run from a non-main thread.
                        loadOrgLogo.postValue(Unit)
                    }
                }
            }

        }
    }

    fun getOrgLogo() : File {
        return fileUtils.getLocalOrgLogo(app);
    }

    /**
     * Throws if the repository has no configuration yet.
     */
    fun getStudyConfiguration(): StudyConfiguration =
        studyRepository.studyConfiguration ?: throw IllegalStateException("studyConfiguration cannot be null.")

    /**
     * Unlike the configuration, a null here is returned to the caller.
     */
    fun getStudyInformation(): List<Resource>? = studyRepository.studyInformation

    fun joinStudy() {
        // Both calls run in order in one coroutine, so time zone and locale are reported only
        // after the joined flag is set.
        viewModelScope.launch {
            userRepository.hasJoinedStudy(true)
            localizationRepository.reportTimeZoneAndLocale()
        }
    }

}
