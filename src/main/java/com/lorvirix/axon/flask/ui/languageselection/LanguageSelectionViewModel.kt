/*
 * Drives the language picker. On construction it reads the stored preferred locale and the study's
 * locale codes into observable values. The codes are sorted by the display name of the locale that
 * toLocale builds from each one. The screen reports a pick through localeSelected, which records
 * it and emits whether to go on. processLanguageSelection then saves that pick, reports it and
 * broadcasts LOCALE_CHANGE in the background, and emits a restart flag. localeSelected must run
 * first, or processLanguageSelection saves nothing.
 */
package com.lorvirix.axon.flask.ui.languageselection

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.repositories.AppConfigStateRepository
import com.lorvirix.axon.flask.repositories.LocalizationRepository
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.toLocale
import com.lorvirix.cortex.event.NotificationBus
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * View model for the language selection screen.
 */
class LanguageSelectionViewModel(
    context: Application,
    val preferences: PatientAppPreferences,
    val localizationRepository: LocalizationRepository,
    val notificationBus: NotificationBus,
    val studyRepository: StudyRepository,
    val configStateRepository: AppConfigStateRepository,
) :
    AndroidViewModel(context) {

    companion object {
        const val TAG = "LangSelectionViewModel"
        /**
         * Message sent on the notification bus by updateLocale once a new locale has been
         * reported.
         */
        const val LOCALE_CHANGE: String = "LOCALE_CHANGE"

    }

    val studyLocales = MutableLiveData<List<String>>()
    val preferredLocale = SingleLiveEvent<String>()
    val localeSelected = SingleLiveEvent<Boolean>()
    val restartInitialFlow = SingleLiveEvent<Boolean>();

    /**
     * Stored locale read at construction; it is not updated after a save, so later picks are
     * compared with this first value.
     */
    var currentLocale: String? = null

    /**
     * Last pick passed to localeSelected, kept for processLanguageSelection.
     */
    var selectedLocale: String? = null

    init {
        fetchSupportedLocales()
    }

    private fun fetchSupportedLocales() {
        currentLocale = preferences.realPreferredLocale
        preferredLocale.postValue(preferences.realPreferredLocale)
        studyLocales.postValue(
            studyRepository.preferredLocaleList
                .sortedBy { it.toLocale().displayName }
        )
    }

    internal fun updateLocale() {
        notificationBus.broadcast(LOCALE_CHANGE)
    }

    fun localeSelected(selectedLocale: String, firstRun: Boolean) {
        this.selectedLocale = selectedLocale
        Log.d(TAG, "firstRun: $firstRun")
        Log.d(TAG, "selectedLocale: $selectedLocale currentLocale: $currentLocale")
        // On first run every pick emits true, even one equal to currentLocale; afterwards, picking
        // currentLocale emits false.
        if (firstRun) {
            localeSelected.postValue(true)
        } else {
            if (selectedLocale == currentLocale) {
                localeSelected.postValue(false) // same locale as the current one: nothing changed
            } else {
                localeSelected.postValue(true)
            }
        }
    }

    fun processLanguageSelection(isFirstRun: Boolean) {
        val localeTobeSaved = this.selectedLocale
        // With no recorded pick, nothing is saved, reported or emitted.
        if (localeTobeSaved != null) {
            preferences.realPreferredLocale = localeTobeSaved
            preferredLocale.postValue(preferences.realPreferredLocale)    // update preferredLocale value for updating selection
            // Not in viewModelScope: the restart below finishes the screen and clears this view
            // model, which must not cancel the report or the broadcast.
            GlobalScope.launch {
                // report the locale, then broadcast the change
                localizationRepository.reportPreferredLocale(localeTobeSaved) // suspending
                // Runs only after reportPreferredLocale returns, so if the report throws, no
                // broadcast is sent.
                updateLocale();
            }
            // First run re-initialises the config state and emits false; otherwise emits true.
            if (isFirstRun) {
                // re-initialise the app config state
                configStateRepository.init()
                restartInitialFlow.postValue(false)
            } else {
                restartInitialFlow.postValue(true)
            }
        }
    }
}
