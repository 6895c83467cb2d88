package com.lorvirix.axon.flask.repositories.televisit

import com.lorvirix.axon.model.AxonResult

/**
 *  Api to interact with TeleVisits
 */
interface TeleVisitApi {

    /**
     * Success carries true when at least one scheduled call exists, not the calls themselves.
     */
    suspend fun getScheduledCallList(): AxonResult<Boolean>

}
