/*
 * Shared base for view models: it exposes a one-shot message event and a loading flag, and ties
 * coroutines launched in the default scope to one job cancelled in onCleared.
 */
package com.lorvirix.axon.flask.environmentpicker.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

open class BaseViewModel() : ViewModel() {

    private val job: CompletableJob = Job()

    open val scope = CoroutineScope(Dispatchers.Main + job)

    val message: SingleLiveEvent<String> = SingleLiveEvent()

    val loading: MutableLiveData<Boolean> = MutableLiveData()

    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }
}
