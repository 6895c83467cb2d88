// Stand-in for Google Play services Fit (play-services-fitness is served in no version): the
// data points of one data source.
package com.google.android.gms.fitness.data

class DataSet private constructor(val dataSource: DataSource) {

    val dataType: DataType get() = dataSource.dataType

    val dataPoints: MutableList<DataPoint> = mutableListOf()

    fun createDataPoint(): DataPoint = DataPoint.create(dataSource)

    /**
     * Accepts any point; the real DataSet rejects a point from another data source.
     */
    fun add(dataPoint: DataPoint) {
        dataPoints.add(dataPoint)
    }

    companion object {
        @JvmStatic fun create(dataSource: DataSource) = DataSet(dataSource)
    }
}
