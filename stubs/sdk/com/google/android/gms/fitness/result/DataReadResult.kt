// Stand-in for Google Play services Fit (play-services-fitness is served in no version): the
// outcome of a history read.
package com.google.android.gms.fitness.result

import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.Status
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataSet

class DataReadResult(val dataSets: List<DataSet>, val buckets: List<Bucket>, private val status: Status) : Result {
    override fun getStatus() = status
}
