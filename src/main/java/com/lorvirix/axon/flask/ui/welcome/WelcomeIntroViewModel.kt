/*
 * Supplies the welcome screen with the local consent PDF file and a one-shot event. The event
 * fires when the notification bus reports that the consent download is complete, and the fragment
 * reacts by re-checking the file.
 */
package com.lorvirix.axon.flask.ui.welcome

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.utils.FileUtils
import com.lorvirix.cortex.event.NotificationBus

import java.io.File

import kotlinx.coroutines.launch

class WelcomeIntroViewModel(
    private val app: Application,
    private val studyRepository: StudyRepository,
    private val notificationBus: NotificationBus,
    private val fileUtils: FileUtils
) : AndroidViewModel(app) {

    val consentFileDownloaded = SingleLiveEvent<Unit>()
    /**
     * The path is resolved once at construction; the file may not exist yet.
     */
    val studyPdf: File = fileUtils.getLocalStudyPdf(app)

    init {
        // Listening runs in viewModelScope, so it stops when the view model is cleared.
        viewModelScope.launch {
            notificationBus.listen {
                // Notification codes other than this one are ignored.
                when (it.code) {
                    "consent_file_download_complete" -> {
                        consentFileDownloaded.postValue(Unit)
                    }
                }
            }

        }
    }
}
