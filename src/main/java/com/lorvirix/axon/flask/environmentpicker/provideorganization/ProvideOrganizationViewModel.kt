package com.lorvirix.axon.flask.environmentpicker.provideorganization

import com.google.gson.Gson
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.BaseViewModel
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider
import com.lorvirix.axon.flask.environmentpicker.model.CortexError
import com.lorvirix.axon.flask.environmentpicker.network.CortexService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.HttpException

class ProvideOrganizationViewModel(
    private val resourceProvider: ResourceProvider,
    private val cortexService: CortexService
) : BaseViewModel() {

    val clientKey = SingleLiveEvent<String>()

    /**
     * Toggles loading around the request and publishes either a key or a message.
     */
    fun retrieveClientKey(organization: String) = scope.launch {

        loading.value = true

        try {
            clientKey.value = cortexService.clientKey(organization).data

        } catch (e: HttpException) {
            // A missing body, or one without a reason, gives null here and no message is shown.
            // A body that cannot be read or parsed also gives null.
            val cortexError = runCatching {
                Gson().fromJson(e.response()?.errorBody()?.string(), CortexError::class.java)
            }.getOrNull()
            cortexError?.reason?.let { reason ->

                // An unknown organization is reported as an empty client key
                if (cortexError.code == "kNotFound") {
                    clientKey.value = ""

                } else {
                    message.value = reason
                }
            }
        } catch (e: Exception) {
            // Failures other than HTTP errors get a generic message, since there is no server
            // reason.
            e.printStackTrace()
            message.value = resourceProvider.getString(R.string.error)
        }

        loading.value = false
    }
}
