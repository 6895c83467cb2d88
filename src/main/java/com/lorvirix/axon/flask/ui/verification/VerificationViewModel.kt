/*
 * Holds the email and PIN typed on a verification screen, derives whether the submit and resend
 * actions are enabled, and runs PIN verification and PIN resend requests. The setEmailValue and
 * setPinValue methods update two LiveData sources, and MediatorLiveData objects recompute
 * enablement from them. verifyInvitationPin and resendPin first validate input, posting emailError
 * or pinError and stopping on failure. Otherwise they call a repository in viewModelScope and pass
 * the result to the on* handlers, which hide the full-screen dialog and post one-shot events.
 * Faults are localized to the preferred locale before posting.
 */
package com.lorvirix.axon.flask.ui.verification

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.repositories.AppConfigStateRepository
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.RegexUtils
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.cortex.model.Fault

import kotlinx.coroutines.launch

class VerificationViewModel(private val context: Application,
                            private val configStateRepository: AppConfigStateRepository,
                            private val studyRepository: StudyRepository,
                            private val userRepository: UserRepository,
                            private val regexUtils: RegexUtils,
                            private val preferences: PatientAppPreferences,
                            private val localizationHelper: LocalizationHelper) : ViewModel() {

    /**
     * Set before the verification coroutine starts and cleared after its result is handled, so a
     * verifyInvitationPin call in between sends no second request.
     */
    private var verificationPending = false

    /**
     * Seeded with a value so the !! reads below find a string; the setters only store non-null
     * Strings.
     */
    private val emailValue = MutableLiveData<String>().apply { value = "" }
    private val pinValue = MutableLiveData<String>().apply { value = "" }
    val emailError = SingleLiveEvent<Unit>()
    val pinError = SingleLiveEvent<Unit>()
    val pinVerificationFault = SingleLiveEvent<Fault>()
    val pinVerificationSuccess = SingleLiveEvent<Boolean>()
    val resendPinFault = SingleLiveEvent<Fault>()
    val resendPinSuccess = SingleLiveEvent<Unit>()
    val hideFullScreenDialog = SingleLiveEvent<Boolean>()
    val showFullScreenDialog = SingleLiveEvent<String>()

    /**
     * True only when the email passes isEmailValid and the PIN passes isPinValid for PIN_LENGTH.
     * Both sources run the same check, so typing in either field updates the state.
     */
    val submitButtonEnableStatus: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        value = false
        addSource(emailValue) {
            value = regexUtils.isEmailValid(emailValue.value!!) && regexUtils.isPinValid(pinValue.value!!, PIN_LENGTH)
        }
        addSource(pinValue) {
            value = regexUtils.isEmailValid(emailValue.value!!) && regexUtils.isPinValid(pinValue.value!!, PIN_LENGTH)
        }
    }

    /**
     * Depends only on the email, because resending a PIN needs no PIN.
     */
    val resendPinEnableStatus: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        value = false
        addSource(emailValue) {
            value = regexUtils.isEmailValid(it)
        }
    }

    /**
     * postValue is used so the handlers can run from the coroutine. The fault is localized first,
     * so observers receive the localized version.
     */
    private fun postFaultTo(liveEvent : SingleLiveEvent<Fault>, fault : Fault?){
        liveEvent.postValue(localizationHelper.localizeFault(fault, preferences.preferredLocale))
    }

    fun accountNotVerified() {
        configStateRepository.accountNotVerified(false)
    }

    fun onPinVerificationFault(fault: Fault) {
        hideFullScreenDialog.postValue(true)
        postFaultTo(pinVerificationFault, fault)
    }

    fun onPinVerificationSuccess(response: Boolean) {
        // A rejected PIN (false) moves nothing on. The email-verified and logged-in flags are set
        // only when a public user with an account exists.
        if (response && userRepository.getPublicUser()?.account != null) {
            userRepository.wasUserEmailVerified(true)
            userRepository.hasBeenLoggedIn(true)
        }

        // The account is marked verified on any true response, even when no public user account
        // exists.
        if (response) configStateRepository.accountVerified()
        hideFullScreenDialog.postValue(true)
        pinVerificationSuccess.postValue(response)
    }

    fun onResendPinFault(fault: Fault?) {
        hideFullScreenDialog.postValue(true)
        postFaultTo(resendPinFault, fault)
    }

    fun onResendPinSuccess() {
        hideFullScreenDialog.postValue(true)
        resendPinSuccess.postValue(Unit)
    }

    fun resendPin() {
        val email = emailValue.value!!

        // An invalid email posts emailError and returns before any request is made.
        when {
            !regexUtils.isEmailValid(email) -> {
                emailError.postValue(Unit)
                return
            }
        }

        viewModelScope.launch {
            when (val result = userRepository.resendVerificationPin(email)) {
                is AxonResult.Success -> {
                    onResendPinSuccess()
                }

                is AxonResult.Error -> {
                    onResendPinFault(result.fault)
                }
            }
        }
    }

    /**
     * Equal text is not stored, so observers and the mediators are not triggered for an unchanged
     * value.
     */
    fun setEmailValue(emailText: String) {
        if (emailValue.value != emailText) {
            emailValue.value = emailText
        }
    }

    fun setPinValue(pinText: String) {
        if (pinValue.value != pinText) {
            pinValue.value = pinText
        }
    }

    fun verifyInvitationPin() {
        val email = emailValue.value!!
        val pin = pinValue.value!!

        // The email is checked first. If both fields are invalid, only emailError is posted.
        when {
            !regexUtils.isEmailValid(email) -> {
                emailError.postValue(Unit)
                return
            }
            !regexUtils.isPinValid(pin, PIN_LENGTH) -> {
                pinError.postValue(Unit)
                return
            }
        }

        // The pending check comes after validation, so invalid input still reports errors while a
        // request is in flight.
        if (verificationPending) {
            return
        }

        verificationPending = true
        showFullScreenDialog.postValue(context.getLocalizedString(preferences.preferredLocale, R.string.fragment_verification_confirming_pin))

        viewModelScope.launch {
            when (val result = studyRepository.verifyInvitationPin(email, pin)) {
                is AxonResult.Success -> {
                    onPinVerificationSuccess(result.data)
                }

                is AxonResult.Error -> {
                    // The fault is asserted non-null here, whereas the resend path passes it on as
                    // nullable.
                    onPinVerificationFault(result.fault!!)
                }
            }

            // Runs after either branch, so the flag is cleared whether verification succeeded or
            // failed.
            verificationPending = false
        }
    }

    companion object {
        /**
         * Passed to isPinValid both for submit enablement and in verifyInvitationPin.
         */
        const val PIN_LENGTH = 6
    }
}
