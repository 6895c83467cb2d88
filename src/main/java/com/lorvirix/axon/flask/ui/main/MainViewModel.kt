/*
 * Backs the main screen with one-shot events for configuration errors, a missing study
 * configuration, notification warnings and tab refreshes, plus toolbar visibility. On creation it
 * starts listening on the notification bus and checks the string resources for placeholder backend
 * values. Every value is sent with postValue, so it can be sent from any thread and is delivered
 * later on the main thread.
 */
package com.lorvirix.axon.flask.ui.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.televisit.TelevisitManager
import com.lorvirix.axon.flask.televisit.TelevisitNotificationManager
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.cortex.event.NotificationBus
import kotlinx.coroutines.launch

class MainViewModel(context: Application,
                    private val studyRepository: StudyRepository,
                    private val userRepository: UserRepository,
                    val televisitManager: TelevisitManager,
                    private val televisitNotificationManager: TelevisitNotificationManager,
                    private val preferences: PatientAppPreferences,
                    private val notificationBus: NotificationBus) : AndroidViewModel(context) {

    /**
     * Suppresses the warning for the next check only, because checkIfNotificationIsDisabled resets
     * this flag to false after each call.
     */
    private var disableWarning = false

    val configError = SingleLiveEvent<Unit>()
    val studyConfigurationError = SingleLiveEvent<Unit>()
    val notificationWarning = SingleLiveEvent<Unit>()
    val refreshTabs = SingleLiveEvent<Unit>()
    val showMainFragmentToolbar = MutableLiveData<Boolean>()

    init {
        viewModelScope.launch {
            // The listener runs in viewModelScope. Only the user-login notification code triggers
            // a tab refresh.
            notificationBus.listen { notification ->
                if (notification.code == "kMDNotificationUserDidLogin") {
                    refreshTabs.postValue(Unit)
                }
            }
        }

        // Placeholder values mean the build was not configured with a backend
        context.getString(R.string.lorvirix_base_url).let {
            if (it.contains("REPLACE") || context.getString(R.string.lorvirix_client_key).contains("REPLACE")) {
                configError.postValue(Unit)
            }
        }
    }

    fun checkIfNotificationIsDisabled() {
        // The warning is posted only when the manager returns false, no suppression is set, and
        // televisit is enabled in preferences.
        if (!televisitNotificationManager.checkIfNotificationIsDisabled() &&
                !disableWarning &&
                preferences.isTelevisitEnabled) {
            notificationWarning.postValue(Unit)
        }
        // With no argument this resets the flag to false, so a disableWarning(true) call covers
        // exactly one check.
        disableWarning()
    }

    fun disableWarning(disableWarning: Boolean = false) {
        this.disableWarning = disableWarning
    }


    /**
     * Posts studyConfigurationError as a side effect when no configuration exists, but still
     * returns null, so callers must handle null.
     */
    fun getStudyConfiguration(): StudyConfiguration? {
        if (studyRepository.studyConfiguration == null) {
            studyConfigurationError.postValue(Unit)
        }

        return studyRepository.studyConfiguration
    }

    fun isUserLoggedIn(): Boolean = userRepository.isUserLoggedIn()

    fun setShowMainFragmentToolbar(show: Boolean) {
        showMainFragmentToolbar.postValue(show)
    }

}
