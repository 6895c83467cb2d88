/*
 * Drives the login screen: it validates credentials, runs login and study download on
 * viewModelScope, and reports each outcome to the view through one-shot LiveData events.
 * Fingerprint login reads the stored password from the Cryptor and feeds it back into login() with
 * the saved email. A login fault either asks for a verification token or restores the public user
 * captured when login started. Lifecycle hooks onStart, onResume and onDestroy re-sync progress
 * and fingerprint UI and cancel the logo-tap timer.
 */
package com.lorvirix.axon.flask.ui.login

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.util.Log
import androidx.biometric.BiometricManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.LocalizationRepository
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.AppConstants
import com.lorvirix.axon.flask.utils.AppUtils
import com.lorvirix.axon.flask.utils.FileUtils
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.PublicUser
import com.lorvirix.axon.model.study.Study
import com.lorvirix.cortex.crypto.Cryptor
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.SessionInfo
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File

class LoginViewModel(
    context: Application,
    private val userRepository: UserRepository,
    private val studyRepository: StudyRepository,
    val preferences: PatientAppPreferences,
    private val localizationHelper: LocalizationHelper,
    private val sessionInfo: SessionInfo,
    private val fileUtils: FileUtils,
    private val cryptor: Cryptor,
    private val localizationRepository: LocalizationRepository
) : AndroidViewModel(context) {

    /**
     * Application context used for biometric checks, localized strings and local file lookups.
     */
    private val context = context
    /**
     * Posted only when fetchStudyInformation succeeds.
     */
    val study = MediatorLiveData<Study>()
    val progressText = SingleLiveEvent<String>()
    val hideProgress = SingleLiveEvent<Unit>()
    val fault = SingleLiveEvent<Fault>()
    /**
     * Unlike the one-shot events, this holds its last fault, so a re-subscribing observer sees it
     * again.
     */
    val studyDownloadFault = MutableLiveData<Fault>()
    val decryptedPassword = SingleLiveEvent<String>()

    val authenticationFailed = SingleLiveEvent<String>()
    val userNameError = SingleLiveEvent<Unit>()
    val passwordError = SingleLiveEvent<Unit>()
    val verificationToken = SingleLiveEvent<Unit>()
    val showFingerPrintOption = SingleLiveEvent<Boolean>()
    val showFingerPrintDialog = SingleLiveEvent<Unit>()
    val loginSuccess = SingleLiveEvent<Unit>()
    val populateEmail = SingleLiveEvent<String>()
    val cancelLogin = SingleLiveEvent<Unit>()
    val showChangeUser = SingleLiveEvent<Unit>()

    /**
     * Taps counted within the current reset window; reset to 0 by logoTimer one second after the
     * latest tap.
     */
    private var logoTaps = 0
    private var logoTimer = Handler()
    /**
     * Snapshot taken at the start of each login() call, so a not-enrolled fault can put it back.
     */
    private var publicUser: PublicUser? = null

    val launchInitialConfigScreen = SingleLiveEvent<Unit>()

    /**
     * Posts the option flag on every call, but shows the dialog only when biometrics are
     * available, fingerprint use is enabled, the user logged in before and an email is saved;
     * returns whether the dialog was shown.
     */
    private fun evaluateFingerprintScanner(): Boolean {
        val shouldShow = BiometricManager.from(context).canAuthenticate() ==
            BiometricManager.BIOMETRIC_SUCCESS
        val showDialog = shouldShow && preferences.isUsingFingerprint && preferences.wasLoggedIn && !preferences.email.isNullOrEmpty()
        if (showDialog) {
            showFingerPrintDialog.postValue(Unit)
        }
        showFingerPrintOption.postValue(shouldShow)
        return showDialog
    }

    /**
     * Only the retry action in handleActivityResult calls this; on failure the progress is hidden
     * before the fault is posted.
     */
    private fun fetchStudyInformation() {
        progressText(R.string.main_loading_data)
        viewModelScope.launch {
            when (val axonResult = studyRepository.fetchStudy()) {
                is AxonResult.Success -> study.postValue(axonResult.data)
                is AxonResult.Error -> {
                    hideProgress.postValue(Unit)
                    studyDownloadFault.postValue(axonResult.fault)
                }
            }
        }
    }

    private fun progressText(stringResId: Int) {
        progressText.postValue(
            context.getLocalizedString(
                preferences.preferredLocale,
                stringResId
            )
        )
    }

    /**
     * Clears the session's user, invitation token and bundle version, then reinstates the public
     * user from the last login() call.
     */
    private fun restorePublicUser() {
        sessionInfo.currentUser = null
        sessionInfo.invitationToken = null
        sessionInfo.bundleVersion = null
        userRepository.setPublicUser(publicUser)
    }

    fun authenticationFailed(errString: String) {
        authenticationFailed.postValue(errString)
    }

    /**
     * The decrypted password is posted first so the view can fill its field; login then runs with
     * the saved email and no verification token, and nothing happens if no email is saved.
     */
    fun authenticationSucceeded() {
        val password = cryptor.getUserPassword()
        if (password != null) {
            decryptedPassword.postValue(password)
            preferences.email?.let { login(it, password, null) }
        } else {
            authenticationFailed.postValue(context.getString(R.string.login_fingerprint_password_error))
        }
    }

    fun changeUser() {
        userRepository.clearUserData()
    }

    fun getOrgLogo(): File = fileUtils.getLocalOrgLogo(context)
    fun getStudyConfiguration(): StudyConfiguration = checkNotNull(studyRepository.studyConfiguration) {
        "studyConfiguration cannot be null."
    }

    fun getThumbnailFile(): File = fileUtils.getLocalThumbnailFile(context)

    fun handleActivityResult(requestCode: Int, data: Intent?) {
        // Location verification result: action 1 retries, 3 (also the default) cancels
        if (requestCode == AppConstants.REQUEST_ERROR) {
            // A null Intent or a missing extra both count as cancel.
            val action = data?.getIntExtra(AppConstants.EXTRA_ERROR_ACTION, AppConstants.EXTRA_ERROR_CANCEL_ACTION) ?: AppConstants.EXTRA_ERROR_CANCEL_ACTION
            when (action) {
                AppConstants.EXTRA_ERROR_RETRY_ACTION -> {
                    Log.d(TAG, "EXTRA_ERROR_RETRY_ACTION")
                    fetchStudyInformation()
                }
                AppConstants.EXTRA_ERROR_CANCEL_ACTION -> {
                    Log.d(TAG, "EXTRA_ERROR_CANCEL_ACTION")
                    userRepository.reset()
                    cancelLogin.postValue(Unit)
                }
                else -> Log.e(TAG, "Error unexpected action: $action")
            }
        }
    }

    fun joinStudy() {
        viewModelScope.launch {
            userRepository.hasJoinedStudy(true)
            localizationRepository.reportTimeZoneAndLocale()
        }
    }

    /**
     * Checks run in order: email, then password, then the network call. For example, an empty
     * password with fingerprint set up opens the fingerprint dialog instead of posting
     * passwordError.
     */
    fun login(email: String, password: String, verificationToken: String?) {
        publicUser = userRepository.getPublicUser()
        // A blank token such as "  " is sent as null.
        val token = verificationToken?.takeIf { it.isNotBlank() }
        if (email.isEmpty() || !AppUtils.validateEmail(email)) {
            userNameError.postValue(Unit)
        } else if (password.isEmpty()) {
            if (!evaluateFingerprintScanner()) passwordError.postValue(Unit)
        } else {
            progressText(R.string.login_loading_message)
            viewModelScope.launch {
                when (val axonResult = userRepository.login(email, password, token)) {
                    is AxonResult.Success ->  onLoginSuccess()
                    is AxonResult.Error -> onLoginFault(axonResult.fault!!)
                }
            }
        }
    }

    /**
     * Each tap cancels the pending reset and schedules a new one. Five taps, each less than 1000
     * ms after the previous one, fire showChangeUser once at the fifth tap. A sixth tap does not
     * fire it again because the check is for equality.
     */
    fun logoClicked() {
        logoTimer.removeCallbacksAndMessages(null)
        if (++logoTaps == NUMBER_OF_TAPS_TO_SHOW_CHANGE_USER) {
            showChangeUser.postValue(Unit)
        }
        logoTimer.postDelayed({
            logoTaps = 0
        }, DELAY_BETWEEN_TAPS_TO_SHOW_CHANGE_USER_IN_MS)
    }

    /**
     * Stops a pending reset from running after the screen is gone.
     */
    fun onDestroy() {
        logoTimer.removeCallbacksAndMessages(null)
    }

    /**
     * The view gets the localized fault, but branching uses the original fault's codes.
     */
    fun onLoginFault(fault: Fault) {
        val localizedFault = localizationHelper.localizeFault(fault, preferences.preferredLocale)
        hideProgress.postValue(Unit)
        this.fault.postValue(localizedFault)
        when {
            fault.code == "kNewLocation" ||
                fault.code == "kUnverifiedLocation" ->
                verificationToken.postValue(Unit)
            // The user is not enrolled, so the session falls back to the pre-login public user.
            fault.errCode == "axon.invalidArgument.userNotEnrolled" -> {
                restorePublicUser()
            }
        }
    }

    fun onLoginSuccess() {
        loginSuccess.postValue(Unit)
        // The tasks tab is selected before the initial configuration screen is launched.
        preferences.currentMainTabId = R.id.menu_tasks
        launchInitialConfigScreen.postValue(Unit)
    }

    fun onResume() {
        evaluateFingerprintScanner()
    }

    /**
     * Any active child of viewModelScope, such as a login or study fetch still running after a
     * configuration change, reshows progress with the data-loading text. Otherwise progress is
     * hidden.
     */
    fun onStart() {
        val job = viewModelScope.coroutineContext[Job]
        if (job?.children?.any { it.isActive } == true) {
            progressText(R.string.main_loading_data)
        } else {
            hideProgress.postValue(Unit)
        }
        // Prefills the email field when the public user already has one.
        if (userRepository.getPublicUser()?.email != null) {
            populateEmail.postValue(userRepository.getPublicUser()?.email)
        }
    }

    fun saveEncryptedPassword(password: String, fingerprintSwitchChecked: Boolean) {
        userRepository.saveEncryptedPassword(password, fingerprintSwitchChecked)
    }

    companion object {
        const val NUMBER_OF_TAPS_TO_SHOW_CHANGE_USER = 5
        const val DELAY_BETWEEN_TAPS_TO_SHOW_CHANGE_USER_IN_MS = 1000L
        const val TAG = "LoginViewModel"
    }
}
