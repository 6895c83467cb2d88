/*
 * Chooses the app's locale during initial configuration by comparing a stored preference, or the
 * device default, against the locales offered by the site or the study. It applies the chosen
 * locale to the SDK and moves the configuration state repository to its next state.
 * processStudyLocales works from the study's locale list. processSiteLanguage works from the
 * site's list and, through a stored flag, runs its full check only until a stored locale lets it
 * finish.
 */
package com.lorvirix.axon.flask.repositories

import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.ui.initialconfiguration.ConfigState
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.model.AxonResult
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalizationRepository(
    private val axon: MdAxon,
    private val preferences: PatientAppPreferences,
    private val configStateRepository: AppConfigStateRepository,
    private val studyRepository: StudyRepository
) {

    /**
     * Stores the locale before applying it to the SDK, so a later processStudyLocales call takes
     * the stored-locale branch and keeps it.
     */
    private fun updateLocale(preferredLocale: String) {
        preferences.preferredLocale = preferredLocale
        setPreferredLocale(preferredLocale)
    }

    /**
     * Reports whether the subject needs an invite; a failed download becomes Success(false), so
     * callers never receive an Error from this method.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun getInvite(): AxonResult<Boolean> =
        when (val studySubjectInfoResult = studyRepository.downloadStudySubjectInformation()) {
            is AxonResult.Success -> {
                AxonResult.Success(studySubjectInfoResult.data.requiresInvite)
            }
            is AxonResult.Error -> AxonResult.Success(false)
        }


    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun processSiteLanguage() {
        // The download runs before the flag check, so it happens even when the cached
        // studySubjectInfo is used afterwards.
        val studySubjectInfoResult = studyRepository.downloadStudySubjectInformation()
        if (preferences.isSiteLocaleChecked) {
            reportTimeZoneAndLocale()
            configStateRepository.siteLocaleAvailable(studyRepository.studySubjectInfo?.requiresInvite)
        } else {
            // A failed download sends the configuration back to WELCOME_SCREEN.
            when (studySubjectInfoResult) {
                is AxonResult.Success -> {
                    val locales =
                        studySubjectInfoResult.data.site?.supportedLocales
                    val preferredLocale = preferences.preferredLocale
                    // With no stored locale nothing is changed, not even isSiteLocaleChecked, so
                    // the next call repeats the whole check.
                    preferredLocale?.let {
                        preferences.isSiteLocaleChecked = true
                        // The selector depends on the study's locale count, not the site's.
                        preferences.displayLanguageSelector = studyRepository.studyPreferredLocale.size > 1
                        // Example: site ["fr"] with stored "en" forces "fr" and goes to
                        // STUDY_DOWNLOAD instead of siteLocaleAvailable; a null or empty site
                        // list, or one containing the stored locale, keeps it.
                        if (!locales.isNullOrEmpty() && locales.size == 1 && (locales.first() != preferredLocale)) {
                            updateLocale(locales.first())
                            reportTimeZoneAndLocale()
                            configStateRepository.setState(ConfigState.STUDY_DOWNLOAD)
                        } else if (locales.isNullOrEmpty() || locales.contains(preferredLocale)) {
                            updateLocale(preferredLocale)
                            reportTimeZoneAndLocale()
                            configStateRepository.siteLocaleAvailable(studySubjectInfoResult.data.requiresInvite)
                        } else {
                            configStateRepository.localeUndefined()
                        }
                    }
                }
                else -> configStateRepository.setState(ConfigState.WELCOME_SCREEN)
            }
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun processStudyLocales(token: String?, error: SingleLiveEvent<String>) {
        if ("".isNotEmpty()) {
            preferences.preferredLocale = ""
        }
        // getInvite's subject lookup sends the SDK's invite token, so a new one is handed on first.
        token?.let { axon.invitationToken = it }
        val preferredLocale = preferences.preferredLocale
        if (preferredLocale == null) {
            // Locale.toString gives forms such as "en_US", and matching against the study list is
            // exact string comparison with that form.
            val phoneLocales = Locale.getDefault().toString()
            val studyLocales = studyRepository.studyPreferredLocale
            preferences.displayLanguageSelector = studyLocales.size > 1
            // Example: study ["de_DE"] on an "en_US" phone forces "de_DE"; an empty list or one
            // containing the phone locale keeps the phone locale; otherwise the locale stays
            // undefined. Each success branch calls getInvite, which downloads subject information
            // again.
            if (studyLocales.size == 1 && (studyLocales.first() != phoneLocales)) {
                updateLocale(studyLocales.first())
                configStateRepository.studyLocaleAvailable(
                    getInvite(),
                    token,
                    error
                )
            } else if (studyLocales.isNullOrEmpty() || studyLocales.contains(phoneLocales)) {
                updateLocale(phoneLocales)
                configStateRepository.studyLocaleAvailable(
                    getInvite(),
                    token,
                    error
                )
            } else {
                configStateRepository.localeUndefined()
            }
        } else {
            // A stored locale is reapplied to the SDK without rewriting preferences.
            setPreferredLocale(preferredLocale)
            configStateRepository.studyLocaleAvailable(
                getInvite(),
                token,
                error
            )
        }
    }

    /**
     * Each report method moves its SDK call onto Dispatchers.IO and suspends until it returns.
     */
    suspend fun reportPreferredLocale(preferredLocale: String) {
        withContext(Dispatchers.IO) {
            axon.reportNewPreferredLocale(preferredLocale)
        }
    }

    suspend fun reportTimeZone(timeZone: String) {
        withContext(Dispatchers.IO) {
            axon.reportNewTimeZone(timeZone)
        }
    }

    suspend fun reportTimeZoneAndLocale() {
        withContext(Dispatchers.IO) {
            axon.reportTimeZoneAndLocale()
        }
    }

    /**
     * Applies the locale to the SDK only; unlike updateLocale it does not persist it in
     * preferences.
     */
    fun setPreferredLocale(preferredLocale: String) {
        axon.setPreferredLocale(preferredLocale)
    }
}
