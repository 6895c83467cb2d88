/*
 * Sends the password reset request for ForgotPasswordBottomSheet and reports the outcome through
 * its LiveData fields. forgotPassword launches in viewModelScope, so an unfinished request is
 * cancelled when the view model is cleared. A null repository result counts as success. Any other
 * result is a Fault, localized to the preferred locale and posted after hideProgress. postValue
 * lets these updates be posted from any thread.
 */
package com.lorvirix.axon.flask.ui.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.cortex.model.Fault
import kotlinx.coroutines.launch

class ForgotPasswordViewModel(
    context: Application,
    private val userRepository: UserRepository,
    val preferences: PatientAppPreferences,
    private val localizationHelper: LocalizationHelper
) : AndroidViewModel(
    context
) {

    val resetPasswordSuccess = MutableLiveData<Unit>()
    val hideProgress = SingleLiveEvent<Unit>()
    val fault = SingleLiveEvent<Fault>()


    fun forgotPassword(email: String) {
        viewModelScope.launch {
            val response = userRepository.forgotPassword(email)
            // Null from the repository means the request succeeded; a returned value is the
            // failure to report.
            if(response == null) {
                resetPasswordSuccess.postValue(Unit)
            } else {
                hideProgress.postValue(Unit)
                // Posting hideProgress before fault means the progress indicator is hidden before
                // the error appears.
                fault.postValue(localizationHelper.localizeFault(response, preferences.preferredLocale))
            }
        }
    }
}
