/*
 * Reads health history from Google Fit through a GoogleApiClient and turns the returned data
 * points into HealthRecord objects. read() first suspends in connect() until the client reports
 * success or failure, then fetchData() issues a History API read for the mapped Google Fit type
 * over the given time range. The result is flattened by toDataPoints(), and each point is
 * converted by getHealthDataRecords(), which keeps only the field of interest for the requested
 * type. The client is built once and stored in googleApiClient, which connect() and fetchData()
 * share, so fetchData() relies on connect() having built it first. Type mapping, field selection
 * and unit conversion are all delegated to googleFitUtils.
 */
package com.lorvirix.axon.managers.uploader.gfit

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Scope
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.Device
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.result.DataReadResult
import com.lorvirix.axon.managers.uploader.gfit.model.HealthDataType
import com.lorvirix.axon.managers.uploader.gfit.model.HealthRecord
import com.lorvirix.cortex.model.SessionInfo
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class GoogleFitDataReader(private val context: Context,
                          private val cortexSessionInfo: SessionInfo,
                          private val preferences: GoogleFitPreferences,
                          private val googleFitUtils: GoogleFitUtils) {
    companion object {
        const val TAG = "GoogleFitUploader"
    }

    /**
     * Null until the first connect() builds it; later calls reuse the same instance.
     */
    private var googleApiClient: GoogleApiClient? = null

    //extract data types from data points
    private fun getHealthDataRecords(dataPoint: DataPoint, filterDataType: HealthDataType): List<HealthRecord> {
        val records = mutableListOf<HealthRecord>()
        dataPoint.dataType?.let {
            if (it.fields.isNotEmpty()) {
                for (field in it.fields) {
                    // Only the field that googleFitUtils maps to the requested type is kept, so
                    // for a point with several fields, the others are logged and skipped rather
                    // than turned into records.
                    val interestedField = googleFitUtils.interestedFieldFromHealthDataType(filterDataType)
                    if (field != interestedField) {
                        Log.d(TAG, "Ignored field ${field} for batch type: $filterDataType")
                        continue
                    }
                    // A nutrition point counts for a nutrition type only when it holds that nutrient.
                    val nutrient = filterDataType.nutrient?.takeIf { n -> dataPoint.getValue(field).getKeyValue(n) != null }
                    // The inner it is the HealthDataType resolved from the Google Fit data type,
                    // field and nutrient; when that lookup returns null the point adds no record.
                    googleFitUtils.healthFitDataTypeFromGoogleFitType(it, field, nutrient)?.let {
                        val value = dataPoint.getValue(field)
                        // Conversion is keyed on the field of interest and the nutrient, and the
                        // nutrient is passed again when formatting so the stored string matches
                        // the converted value.
                        val convertedValue = googleFitUtils.convertToLorvirixStandardValues(interestedField, value, nutrient)
                        // adding extra metadata (source and device) when available
                        val builder = HealthRecord.Builder()
                                .setHealthType(it)
                                .setStartDate(Date(dataPoint.getStartTime(TimeUnit.MILLISECONDS)))
                                .setEndDate(Date(dataPoint.getEndTime(TimeUnit.MILLISECONDS)))
                                .setData(googleFitUtils.getStringFromValue(convertedValue, nutrient))

                        // Source and device are optional on a data point, so the record carries
                        // them only when present.
                        dataPoint.dataSource?.let { dataSource: DataSource ->
                            builder.setSource(dataSource.name, dataSource.appPackageName)
                            dataSource.device?.let { device: Device ->
                                builder.setDevice(device.uid, device.manufacturer, device.model)
                            }
                        }
                        val healthRecord = builder.build()
                        records.add(healthRecord)
                    }
                }
            }
        }
        return records
    }

    /**
     * Collects data sets from every bucket first and then the top-level data sets, and returns all
     * of their points in that order; a result with neither yields an empty list.
     */
    private fun toDataPoints(dataReadResult: DataReadResult): List<DataPoint> {
        val dataPoints = mutableListOf<DataPoint>()
        val dataSets = mutableListOf<DataSet>()
        for (bucket in dataReadResult.buckets) {
            dataSets.addAll(bucket.dataSets)
        }
        dataSets.addAll(dataReadResult.dataSets)
        for (set in dataSets) {
            dataPoints.addAll(set.dataPoints)
        }
        return dataPoints
    }


    private fun toHealthDataRecord(dataPoints: List<DataPoint>, dataType: HealthDataType): List<HealthRecord> {
        val records: MutableList<HealthRecord> = mutableListOf()
        for (point in dataPoints) {
            records.addAll(getHealthDataRecords(point, dataType))
        }
        return records
    }

    suspend fun connect(): Boolean {
        // The non-null assertion throws if there is no current user, so a session must exist
        // before connecting.
        val accountId = cortexSessionInfo.currentUser!!.id.stringRepresentation()
        // Scopes are applied only when the client is first built; an already built client keeps
        // the scopes it was created with.
        val requiredGoogleApiScopes: List<Scope> = preferences.getGoogleApiRequiredScopes(accountId)
        return suspendCancellableCoroutine { cancellableContinuation ->
            if (googleApiClient == null) {
                val googleApiBuilder = GoogleApiClient.Builder(context)
                        .addApi(Fitness.HISTORY_API)

                for (scope in requiredGoogleApiScopes) {
                    googleApiBuilder.addScope(scope)
                }

                googleApiClient = googleApiBuilder.build()
            }

            // One object serves as both connection and failure listener, so cancellation can
            // unregister it in a single place.
            val connectionCallbacks = object : GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
                override fun onConnected(bundle: Bundle?) {
                    Log.d(TAG, "DataReader -> onConnected()")

                    // Each callback resumes only while the continuation is still active, because
                    // more than one callback may fire for the same attempt, for example
                    // onConnected followed by onConnectionSuspended, and a second resume would
                    // throw.
                    if (cancellableContinuation.isActive) {
                        cancellableContinuation.resume(true)
                    }
                }

                override fun onConnectionFailed(connectionResult: ConnectionResult) {
                    Log.w(TAG, "GoogleFitRepository -> onConnectionFailed: ${connectionResult.errorMessage}")
                    if (cancellableContinuation.isActive) {
                        cancellableContinuation.resume(false)
                    }
                }

                override fun onConnectionSuspended(p0: Int) {
                    Log.d(TAG, "DataReader -> onConnectionSuspended()")
                    if (cancellableContinuation.isActive) {
                        cancellableContinuation.resume(false)
                    }
                }

            }

            // On cancellation the listeners are removed, so a later callback cannot try to resume
            // a cancelled continuation.
            cancellableContinuation.invokeOnCancellation {
                googleApiClient?.unregisterConnectionFailedListener(connectionCallbacks)
                googleApiClient?.unregisterConnectionCallbacks(connectionCallbacks)
            }

            Log.d(TAG, "DataReader -> configureClient and Connect...")
            // Listeners are registered before connect() is called, so the result of this attempt
            // reaches them.
            googleApiClient?.registerConnectionCallbacks(connectionCallbacks)
            googleApiClient?.registerConnectionFailedListener(connectionCallbacks)
            googleApiClient?.connect()
        }
    }

    suspend fun fetchData(dataType: HealthDataType, startDate: Date, endDate: Date): DataReadResult? {

        // When the requested type has no Google Fit equivalent, the coroutine resumes with null
        // without issuing any request.
        val googleFitType = googleFitUtils.googleFitDataTypeFromHealthFitDataType(dataType)
        return suspendCoroutine { continuation ->
            googleFitType?.let {
                val dataRequest = DataReadRequest.Builder().read(it)
                        .setTimeRange(startDate.time, endDate.time, TimeUnit.MILLISECONDS)
                        .build()
                // The result callback resumes with the raw DataReadResult, and the status of that
                // result is not checked here; suspendCoroutine is not cancellable, so the caller
                // waits until this callback runs.
                Fitness.HistoryApi.readData(googleApiClient, dataRequest).setResultCallback { dataReadResult ->
                    continuation.resume(dataReadResult)
                }
            } ?: continuation.resume(null)
        }
    }

    /**
     * Returns null when the connection fails or the type has no Google Fit mapping, and an empty
     * list when the read succeeds but no points match the field of interest.
     */
    suspend fun read(dataType: HealthDataType, startDate: Date, endDate: Date): List<HealthRecord>? {
        if (connect()) {
            return fetchData(dataType, startDate, endDate)?.let {
                val dataPoints = toDataPoints(it)
                toHealthDataRecord(dataPoints, dataType)
            }
        }
        return null
    }
}
