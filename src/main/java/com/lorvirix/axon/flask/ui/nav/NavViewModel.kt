/*
 * Holds the navigation activity's screen-level state: one-shot progress, message and login events
 * for the UI to observe, plus the progress text and opening tab that Navigator stores here. On
 * creation it subscribes to the notification bus inside viewModelScope. After a login it refreshes
 * study info. After a logout or a not-logged-in response it asks the UI to open login. The UI
 * calls checkCurrentProgressStatus to show a pending progress message again, and fetchUserAccount
 * to check the stored account again.
 */
package com.lorvirix.axon.flask.ui.nav

import android.app.Application
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.repositories.AppConfigStateRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.cortex.event.NotificationBus
import kotlinx.coroutines.launch

class NavViewModel(
    private val context: Application,
    private val userRepository: UserRepository,
    private val notificationBus: NotificationBus,
    private val appConfigStateRepository: AppConfigStateRepository
) : AndroidViewModel(context) {

    companion object {
        const val TAG = "NavViewModel"
    }


    val showProgress = SingleLiveEvent<String>()
    val hideProgress = SingleLiveEvent<Unit>()
    val message = SingleLiveEvent<String>()
    val launchLogin = SingleLiveEvent<Unit>()

    /**
     * Set by Navigator.showProgress and cleared by Navigator.hideProgress, so a non-null value
     * means a progress indicator should be showing now.
     */
    var currentProgressMessage: String? = null
    var mainFragmentOpeningTab: Int? = null

    init {
        viewModelScope.launch {
            Log.d("Event", "$TAG listening account events")
            notificationBus.listen { event ->
                Log.d("Event", "$TAG System wide event: ${event.code}")
                // Event codes other than these three are only logged.
                when (event.code) {
                    "kMDNotificationUserDidLogin" -> appConfigStateRepository.refreshStudyInfo()
                    "kMDNotificationAPIIsNotLoggedIn",
                    "kMDNotificationUserDidLogout" -> {
                        // The toast appears only when the event carries a fault, but launchLogin
                        // is posted either way.
                        event.fault?.run {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                        }
                        launchLogin.postValue(Unit)
                    }
                }
            }
        }
    }

    /**
     * Shows the stored message again at once (called on the main thread), so a hide posted while
     * the screen started still runs after it; does nothing when null.
     */
    fun checkCurrentProgressStatus() {
        currentProgressMessage?.run {
            showProgress.value = this
        }
    }

    fun fetchUserAccount() {
        // The account is fetched only when userRepository.axon reports it is initialized and a
        // login has happened before; otherwise the call does nothing.
        if (userRepository.axon.isInitialized() && userRepository.hasBeenLoggedIn()) {
            viewModelScope.launch {
                Log.d(TAG, "Fetching current account ... ")
                // Both outcomes are only logged, and no event reaches the UI from here.
                when (val res = userRepository.fetchCurrentAccount()) {
                    is AxonResult.Success -> {
                        Log.d(TAG, "current account is still valid")
                    }
                    is AxonResult.Error -> {
                        Log.d(TAG, "current account error. Code ${res.fault?.code}")
                    }
                }
            }
        }
    }
}
