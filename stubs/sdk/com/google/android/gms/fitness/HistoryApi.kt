// Stand-in for Google Play services Fit (play-services-fitness is served in no version): the
// history store kept in memory; what insertData stores, readData reads back by type and time.
package com.google.android.gms.fitness

import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.result.DataReadResult
import java.util.concurrent.TimeUnit

class HistoryApi internal constructor() {

    private val stored = mutableListOf<DataSet>()

    fun readData(client: GoogleApiClient?, request: DataReadRequest): PendingResult<DataReadResult> {
        if (client?.isConnected != true) {
            return Resolved(DataReadResult(emptyList(), emptyList(), Status(CommonStatusCodes.API_NOT_CONNECTED)))
        }
        val dataSets = synchronized(stored) {
            request.dataTypes.map { type ->
                // one data set per requested type and source, holding the points inside the range
                stored.filter { it.dataType == type }.groupBy { it.dataSource }.map { (source, sets) ->
                    DataSet.create(source).apply {
                        sets.flatMap { it.dataPoints }.filter {
                            it.getStartTime(TimeUnit.MILLISECONDS) >= request.startTimeMillis &&
                                    it.getEndTime(TimeUnit.MILLISECONDS) <= request.endTimeMillis
                        }.forEach { add(it.copy()) }
                    }
                }
            }.flatten()
        }
        return Resolved(DataReadResult(dataSets, emptyList(), Status.RESULT_SUCCESS))
    }

    fun insertData(client: GoogleApiClient?, dataSet: DataSet): PendingResult<Status> {
        // The caller's data set is stored uncopied, so points added to it afterwards also appear
        // in reads; the real call sends the points off when it is made.
        synchronized(stored) { stored.add(dataSet) }
        return Resolved(Status.RESULT_SUCCESS)
    }

    /** A result that is already there: callbacks get it at once. */
    private class Resolved<R : Result>(private val result: R) : PendingResult<R>() {
        override fun await() = result
        override fun await(time: Long, unit: TimeUnit) = result
        override fun cancel() {}
        override fun isCanceled() = false
        /**
         * Calls back at once on the calling thread; the real pending result posts the callback to
         * its handler's looper.
         */
        override fun setResultCallback(callback: ResultCallback<in R>) = callback.onResult(result)
        override fun setResultCallback(callback: ResultCallback<in R>, time: Long, unit: TimeUnit) = callback.onResult(result)
    }
}
