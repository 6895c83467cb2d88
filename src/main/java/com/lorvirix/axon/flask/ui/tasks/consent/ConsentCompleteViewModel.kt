/*
 * Fetches the signed consent document for a task, renames the downloaded file to a fixed name in
 * its own directory, and publishes a Consent with its path and a signing date formatted for the
 * user's preferred locale. Success goes to the LiveData from getLoadConsentSuccess and errors to
 * loadConsentFailure, both through postValue. completedConsent holds the last Consent that was
 * published.
 */
package com.lorvirix.axon.flask.ui.tasks.consent

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lorvirix.axon.flask.models.Consent
import com.lorvirix.axon.flask.repositories.TasksRepository
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.study.SignedConsentInfo
import com.lorvirix.axon.utils.LocalizationUtils
import com.lorvirix.cortex.model.primitives.ObjectId
import java.io.File
import java.text.DateFormat
import kotlinx.coroutines.launch

class ConsentCompleteViewModel(
        private val context: Application,
        private val tasksRepository: TasksRepository,
        private val localizationUtils: LocalizationUtils
) : AndroidViewModel(context), LifecycleObserver {

    /**
     * No sources are ever added, so this acts as a plain MutableLiveData that is exposed through
     * getLoadConsentSuccess.
     */
    private val mediator: MediatorLiveData<Consent> = MediatorLiveData()
    val loadConsentFailure = MutableLiveData<String>()
    var completedConsent : Consent? = null

    fun getLoadConsentSuccess() : MutableLiveData<Consent> = mediator


    fun loadTaskConsentDocument(taskId: ObjectId) {
        viewModelScope.launch {
            // Runs in viewModelScope, so the fetch is cancelled if the view model is cleared
            // before it returns.
            when (val consentDocument = tasksRepository.fetchConsentDocument(taskId.stringRepresentation())) {
                is AxonResult.Success -> {
                    onConsentDocumentLoaded(consentDocument.data)
                }
                is AxonResult.Error -> {
                    // If the fault or its message is null, observers receive null.
                    loadConsentFailure.postValue(consentDocument.fault?.message)
                }
            }
        }
    }

    private fun onConsentDocumentLoaded(signedConsent: SignedConsentInfo) {
        val uri = signedConsent.uri.toString()
        // The split gives the path segments, and trailing empty segments from a final slash are
        // dropped, so the last element is the file name; for example, "/data/files/abc.pdf" gives
        // "abc.pdf".
        val oldFilePath = uri.split("/".toRegex())
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()
        val oldFileName: String = oldFilePath[oldFilePath.size-1]
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, localizationUtils.getLocaleFromString(localizationUtils.getPreferredLocale(context)))
        // If there is no signed date, "--" is shown instead.
        val signedDate = signedConsent.signedDate?.let { dateFormat.format(signedConsent.signedDate) } ?: "--"
        // Rename the downloaded document to a fixed name in the same directory
        val originalFile = File(uri)
        val newFileName = "Signed Consent.pdf"
        // This keeps everything before the old file name, including its trailing separator, and
        // then adds "/" and the fixed name.
        val newFilePath = uri.substring(0, uri.length - oldFileName.length) + "/" + newFileName
        val newFile = File(newFilePath)
        // A failed rename is logged, and the Consent below keeps the original path.
        val isRenamed: Boolean = originalFile.renameTo(newFile)
        if (!isRenamed) {
            Log.e(TAG, "Error trying to rename consent file to: $newFile")
        }
        // This is assigned before posting, so any observer that reads completedConsent gets the
        // same object it was sent.
        completedConsent = Consent("Signed Consent", Uri.parse(if (isRenamed) newFilePath else uri), signedDate)
        getLoadConsentSuccess().postValue(completedConsent)
    }


    companion object {
        const val TAG = "ConsentCompleteVm"
    }
}
