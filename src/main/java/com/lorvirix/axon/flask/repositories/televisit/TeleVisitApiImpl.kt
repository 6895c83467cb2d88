/*
 * Turns the events endpoint's reply into a yes/no answer about whether any scheduled calls exist.
 * getScheduledCallList sends the GET without parameters. On success, it passes the OkHttp response
 * to the parser. On error, it forwards the fault unchanged.
 */
package com.lorvirix.axon.flask.repositories.televisit

import com.lorvirix.axon.model.AxonResult
import com.lorvirix.cortex.api.CortexClient
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.contextobjects.CortexParser
import okhttp3.Response

/**
 *  Implementation of TeleVisitApi.
 */
class TeleVisitApiImpl(
    private val cortexClient: CortexClient,
    private val cortexParser: CortexParser
) : TeleVisitApi {

    companion object {
        const val GET_EVENTS = "/c_events"
    }

    private fun checkIfThereIsAtLeastOneScheduledCall(response: Response): Boolean {
        // The result is false when the parser returns null, when the body has no "data" member, or
        // when the array is empty.
        return cortexParser.parseOkHttpResponse(response)?.get("data")?.asJsonArray?.let {
            it.size() > 0
        } ?: false
    }

    /**
     * Gets scheduled calls. Returns true if any scheduled calls are found.
     */
    override suspend fun getScheduledCallList(): AxonResult<Boolean> {
        val eventsResult = cortexClient.get(GET_EVENTS, null)
        return when (eventsResult) {
            is CortexResult.Success -> AxonResult.Success(checkIfThereIsAtLeastOneScheduledCall(eventsResult.data))
            is CortexResult.Error -> AxonResult.Error(eventsResult.fault)
        }
    }

}
