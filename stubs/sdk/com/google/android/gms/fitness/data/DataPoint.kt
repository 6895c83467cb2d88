// Stand-in for Google Play services Fit (play-services-fitness is served in no version): one
// reading of a data source over a time interval, with one value per field of its data type.
package com.google.android.gms.fitness.data

import java.util.concurrent.TimeUnit

class DataPoint private constructor(val dataSource: DataSource) {

    val dataType: DataType get() = dataSource.dataType

    private val values = dataType.fields.associateWith { Value(it.format) }
    private var startNanos = 0L
    private var endNanos = 0L

    fun getValue(field: Field): Value = values[field] ?: throw IllegalArgumentException("$field not in $dataType")

    fun setTimeInterval(startTime: Long, endTime: Long, timeUnit: TimeUnit): DataPoint {
        startNanos = timeUnit.toNanos(startTime)
        endNanos = timeUnit.toNanos(endTime)
        return this
    }

    fun getStartTime(timeUnit: TimeUnit) = timeUnit.convert(startNanos, TimeUnit.NANOSECONDS)

    fun getEndTime(timeUnit: TimeUnit) = timeUnit.convert(endNanos, TimeUnit.NANOSECONDS)

    /** A copy with its own values, as each read hands out. */
    internal fun copy() = DataPoint(dataSource).also { copy ->
        copy.startNanos = startNanos
        copy.endNanos = endNanos
        values.forEach { (field, value) -> copy.values.getValue(field).copyFrom(value) }
    }

    companion object {
        @JvmStatic fun create(dataSource: DataSource) = DataPoint(dataSource)
    }
}
