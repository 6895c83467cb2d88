// Stand-in for Google Play services Fit (play-services-fitness is served in no version): the
// called members of DataReadRequest, the data types and time range of a history read.
package com.google.android.gms.fitness.request

import com.google.android.gms.fitness.data.DataType
import java.util.concurrent.TimeUnit

class DataReadRequest private constructor(val dataTypes: List<DataType>, val startTimeMillis: Long, val endTimeMillis: Long) {

    class Builder {
        private val dataTypes = mutableListOf<DataType>()
        private var start = 0L
        private var end = 0L

        fun read(dataType: DataType): Builder {
            dataTypes.add(dataType)
            return this
        }

        fun setTimeRange(start: Long, end: Long, timeUnit: TimeUnit): Builder {
            this.start = timeUnit.toMillis(start)
            this.end = timeUnit.toMillis(end)
            return this
        }

        /**
         * Builds even with no data types or time range; the real builder throws
         * IllegalStateException then.
         */
        fun build() = DataReadRequest(dataTypes.toList(), start, end)
    }
}
