/*
 * Loads one organization's studies from CortexService inside the view model's scope and keeps the
 * full result in studies. studiesFiltered holds the list the screen shows.
 */
package com.lorvirix.axon.flask.environmentpicker.selectstudy

import androidx.lifecycle.MutableLiveData
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.BaseViewModel
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider
import com.lorvirix.axon.flask.environmentpicker.model.Study
import com.lorvirix.axon.flask.environmentpicker.network.CortexService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SelectStudyViewModel(
    private val resourceProvider: ResourceProvider,
    private val cortexService: CortexService
) : BaseViewModel() {

    var studies = emptyList<Study>()
    val studiesFiltered = MutableLiveData<List<Study>>()

    fun filter(studyFilter: String) {
        // Matching ignores case and finds the text anywhere in cName. For example, "card" matches
        // "Cardio Study", and an empty filter keeps every study.
        studiesFiltered.value = studies.filter { study ->
            study.cName!!.toLowerCase().contains(studyFilter.toLowerCase())
        }
    }

    fun getStudies(organization: String): Job {
        // loading is set to true before the call and back to false after it, whether the call
        // succeeds or throws. On failure, studies keeps its previous list and message gets the
        // error string.
        return scope.launch {
            loading.value = true
            try {
                val wrapper = cortexService.studies(organization = organization)
                studies = wrapper.studies
                studiesFiltered.value = studies
            } catch (e: Exception) {
                e.printStackTrace()
                message.value = resourceProvider.getString(R.string.error)
            }
            loading.value = false
        }
    }
}
