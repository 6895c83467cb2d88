/*
 * Sends the device's default time zone ID to the injected localization repository whenever the
 * observed lifecycle resumes, running the call on an IO coroutine scope owned by this observer.
 */
package com.lorvirix.axon.flask.helpers

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.lorvirix.axon.flask.repositories.LocalizationRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.TimeZone

class TimeZoneObserver : LifecycleObserver, KoinComponent {
    private val localizationRepository : LocalizationRepository by inject()
    val tzScope = CoroutineScope(Dispatchers.IO + Job())

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        tzScope.launch {
            // A null zone or ID skips the report.
            TimeZone.getDefault()?.id?.let {
                localizationRepository.reportTimeZone(it)
            }
        }
    }
}
