/*
 * Drives the app's setup flow by publishing ConfigState values to one observable holder. Each
 * callback reports how a step ended and picks the next state, sometimes asking UserRepository
 * about login, study membership or email verification first. All transitions go through setState,
 * which uses postValue, so callers may run off the main thread; if several posts land before the
 * main thread runs, observers see only the last. Error paths put a message into a caller-supplied
 * SingleLiveEvent before moving to ERROR.
 */
package com.lorvirix.axon.flask.repositories

import androidx.lifecycle.MutableLiveData

import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.ui.initialconfiguration.ConfigState
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.model.AxonResult

class AppConfigStateRepository(val userRepository: UserRepository,
                               val axon: MdAxon,
                               val preferences: PatientAppPreferences) {

    val currentState = MutableLiveData<ConfigState>()

    fun setState(state: ConfigState) {
        currentState.postValue(state)
    }

    fun siteLocaleAvailable(requiresInvite: Boolean?) {

        // requiresInvite is nullable, so null counts as false: only true with no logged-in user
        // leads to STUDY_DOWNLOAD, anything else to WELCOME_SCREEN.
        if (requiresInvite == true && !userRepository.isUserLoggedIn()) {
            setState(ConfigState.STUDY_DOWNLOAD)
        } else {
            setState(ConfigState.WELCOME_SCREEN)
        }
    }

    fun init() {
        setState(ConfigState.INITIAL_LOAD)
    }

    fun error(error: SingleLiveEvent<String>, message: String?) {
        // The message is posted before the ERROR state, so its dispatch is queued first.
        error.postValue(message)
        setState(ConfigState.ERROR)
    }

    fun localeUndefined() {
        setState(ConfigState.MANUALLY_PREFERRED_LOCALE)
    }

    /**
     * No stored configuration means either picking an environment by hand or reading it from the
     * manifest.
     */
    fun storedConfigurationMissing(useEnvironmentPicker: Boolean) {
        if (useEnvironmentPicker)
            setState(ConfigState.ENV_PICKER)
        else
            setState(ConfigState.LOAD_CONFIG_FROM_MANIFEST)
    }

    fun storedConfigurationReadFromEnvPicker() {
        setState(ConfigState.AXON_INITIALIZATION)
    }

    /**
     * Both the picker path and a found configuration lead to the same AXON_INITIALIZATION step.
     */
    fun storedConfigurationFound() {
        setState(ConfigState.AXON_INITIALIZATION)
    }

    fun accountNotVerified(useEnvironmentPicker: Boolean) {
        if (useEnvironmentPicker) {
            setState(ConfigState.ENV_PICKER)
        } else {
            setState(ConfigState.CLOSING_APP)
        }
    }

    fun accountVerified() {
        setState(ConfigState.REFRESH_STUDY_INFO)
    }

    fun axonInitialized() {
        setState(ConfigState.STUDY_DOWNLOAD_LANGUAGE)
    }

    /**
     * The state that started the download picks what follows, e.g. STUDY_DOWNLOAD_LANGUAGE gives
     * CHOOSE_PREFERRED_LOCALE; null or any other state restarts at INITIAL_LOAD.
     */
    fun studyLoaded(state: ConfigState?) {
        when (state) {
            ConfigState.STUDY_DOWNLOAD_LANGUAGE -> setState(ConfigState.CHOOSE_PREFERRED_LOCALE)
            ConfigState.STUDY_DOWNLOAD -> setState(ConfigState.STUDY_CONFIGURATION)
            else -> setState(ConfigState.INITIAL_LOAD)
        }
    }

    fun studyConfigured() {
        setState(ConfigState.PUBLIC_IMAGES_DOWNLOAD)
    }

    fun publicImagesDownloaded() {
        // Order matters: a user who has been logged in goes to login even if they have also joined
        // the study.
        when {
            userRepository.hasBeenLoggedIn() -> login()
            userRepository.hasJoinedStudy() -> joinStudy()
            else -> setState(ConfigState.WELCOME_SCREEN)
        }
    }

    fun login() {
        setState(ConfigState.CONFIGURATION_DONE_LOGIN)
    }

    fun joinStudy() {
        setState(ConfigState.CONFIGURATION_DONE_JOIN_STUDY)
    }

    suspend fun invitationTokenReceived(configState: ConfigState?, retryState: ConfigState, token: String) {
        // A verified email wins over everything else and closes the app, whatever configState is.
        val userEmailVerified = userRepository.wasUserEmailVerified()
        when {
            userEmailVerified -> setState(ConfigState.CLOSING_APP)
            configState == ConfigState.ACCOUNT_VERIFICATION -> {
                // The result of verifyToken is not inspected; STUDY_DOWNLOAD follows whenever it
                // returns without throwing.
                userRepository.verifyToken(token)
                setState(ConfigState.STUDY_DOWNLOAD)
            }
            else -> setState(retryState)
        }
    }

    fun studyLocaleAvailable(requireInviteResult: AxonResult<Boolean>, token: String?, error: SingleLiveEvent<String>) {
        if (token != null) {
            // The token is stored before the invite check, even when that check is later skipped.
            userRepository.setInvitationToken(token)
        }
        // The invite requirement only matters for a user who has never logged in and has no public id
        if (!userRepository.hasBeenLoggedIn() && userRepository.getPublicUserId().isNullOrEmpty()) {
            when (requireInviteResult) {
                is AxonResult.Success -> {
                    // Example: invite required and token null gives ACCOUNT_VERIFICATION; invite
                    // required with a token, or not required, gives STUDY_DOWNLOAD.
                    if (requireInviteResult.data && token == null) {
                        setState(ConfigState.ACCOUNT_VERIFICATION)
                    } else {
                        setState(ConfigState.STUDY_DOWNLOAD)
                    }
                }

                is AxonResult.Error -> {
                    // The fault is turned into text in the user's preferred locale.
                    error.postValue(axon.getLocalizedError(requireInviteResult.fault, this.preferences.preferredLocale))
                    setState(ConfigState.ERROR)
                }
                else -> setState(ConfigState.ERROR)
            }
        } else {
            setState(ConfigState.STUDY_DOWNLOAD)
        }
    }

    fun refreshStudyInfo() {
        setState(ConfigState.REFRESH_STUDY_INFO)
    }
}
