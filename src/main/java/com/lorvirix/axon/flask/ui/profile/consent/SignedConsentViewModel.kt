/*
 * Fetches the signed consent documents as soon as the view model is created, renames each local
 * file to a localized name with a ".pdf" extension, and publishes the resulting Consent list. The
 * loading event is posted true before the fetch and false after either outcome. An error posts the
 * fault message through loadDocumentsFailure. On success, onDocumentsLoaded builds the list,
 * formats signed dates in the preferred locale and keeps the original path for any file whose
 * rename fails.
 */
package com.lorvirix.axon.flask.ui.profile.consent

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.models.Consent
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.study.SignedConsentInfo
import com.lorvirix.axon.utils.LocalizationUtils
import java.io.File
import java.text.DateFormat
import kotlinx.coroutines.launch

class SignedConsentViewModel(
    private val context: Application,
    private val studyRepository: StudyRepository,
    private val preferences: PatientAppPreferences,
    private val localizationUtils: LocalizationUtils
) : AndroidViewModel(context) {
    private val mediator: MediatorLiveData<List<Consent>> = MediatorLiveData()
    val loading = SingleLiveEvent<Boolean>()
    val loadDocumentsFailure = SingleLiveEvent<String>()

    val loadDocumentsSuccess: MutableLiveData<List<Consent>>
        get() = mediator

    /**
     * Reads the repository on every access and throws IllegalStateException with this message
     * whenever no configuration is loaded.
     */
    val studyConfiguration: StudyConfiguration
        get() = checkNotNull(studyRepository.studyConfiguration) { "studyConfiguration cannot be null." }

    init {
        // Loading starts at construction; calling loadSignedConsentDocuments again reruns the
        // whole fetch-and-rename sequence.
        loadSignedConsentDocuments()
    }

    fun loadSignedConsentDocuments() {
        loading.postValue(true)
        viewModelScope.launch {
            when (val result = studyRepository.fetchConsentDocuments()) {
                is AxonResult.Success -> onDocumentsLoaded(result.data)

                is AxonResult.Error -> {
                    loading.postValue(false)
                    // The fault or its message may be null, in which case observers receive a null
                    // string.
                    loadDocumentsFailure.postValue(result.fault?.message)
                }
            }
        }
    }

    private fun onDocumentsLoaded(documents: List<SignedConsentInfo>) {
        val consents = mutableListOf<Consent>()
        // The index is only needed to number file names when there is more than one document.
        documents.forEachIndexed { i, document ->
            run {
                val consentUri = document.uri.toString()
                // Splits the path on "/" with trailing empty segments dropped; the last element is
                // the current file name, whose length is stripped from the path below.
                val fileNames = consentUri.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val df = DateFormat.getDateInstance(
                    DateFormat.SHORT,
                    localizationUtils.getLocaleFromString(localizationUtils.getPreferredLocale(context))
                )
                // A document without a signed date shows "--" instead of a formatted date.
                val signedDate = document.signedDate?.let { date ->
                    df.format(date)
                } ?: "--"

                val file = File(consentUri)
                // With three documents the suffixes are " (1)", " (2)" and " (3)"; a single
                // document gets no suffix, so the names stay distinct.
                val counter =
                    if (documents.size > 1) " (${i + 1})" else ""
                val newFileName = context.getLocalizedString(
                    preferences.preferredLocale,
                    R.string.signed_consent_file_name,
                    counter
                )
                val consentFileName = "$newFileName.pdf"
                // Keeps everything in the original path before the file name and appends the new
                // localized file name.
                val newPath =
                    "${consentUri.substring(0, consentUri.length - fileNames.last().length)}/${consentFileName}"
                // File.renameTo reports failure by returning false rather than throwing; the
                // display name is the localized one in both branches.
                if (file.renameTo(File(newPath))) {
                    consents.add(
                        Consent(
                            newFileName,
                            Uri.parse(newPath),
                            signedDate
                        )
                    )
                } else {
                    // If file rename failed then continue passing
                    //  the documents with their default names to the ui layer.
                    consents.add(
                        Consent(
                            newFileName,
                            Uri.parse(consentUri),
                            signedDate
                        )
                    )
                }
            }
        }
        // Loading is cleared before the list is published, so observers of the result see loading
        // already finished.
        loading.postValue(false)
        mediator.postValue(consents)
    }
}
