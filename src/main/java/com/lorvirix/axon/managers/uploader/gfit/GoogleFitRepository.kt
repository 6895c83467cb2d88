package com.lorvirix.axon.managers.uploader.gfit

import android.app.Activity
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.lorvirix.axon.managers.uploader.gfit.model.HealthDataType
import com.lorvirix.axon.managers.uploader.gfit.model.PermissionAccessType
import com.lorvirix.axon.managers.uploader.gfit.model.UploadBlock
import com.lorvirix.cortex.model.SessionInfo
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Uploads each readable health data type in bounded time periods on a repeating five-minute cycle,
 * and delegates all permission calls to googleFitPermission.
 */
class GoogleFitRepository(
    private val cortexSessionInfo: SessionInfo,
    private val dataReader: GoogleFitDataReader,
    private val dataWriter: GoogleFitDataWriter,
    private val googleFitPermission: GoogleFitPermission,
    private val preferences: GoogleFitPreferences
) : GoogleFitUploader, CoroutineScope, GoogleFitPermission {

    companion object {
        const val TAG = "GoogleFitUploader"

        // Rescheduler frequency and shortest period to upload, 5 minutes in milliseconds
        const val RESCHEDULE_INTERVAL_MILLIS = 5 * 60 * 1000L

        // Google Fit release date is the start date to sync data from if no historical data
        const val GOOGLE_FIT_RELEASE_DATE_MILLIS = 1403665200000L // June 25th, 2014 03:00:00 GMT
    }

    // Entry place for handling background threads
    private var uploaderJob: CompletableJob = Job()

    /**
     * Every coroutine launched here is a child of uploaderJob, so stop() can cancel them all
     * together.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + uploaderJob

    // last synced end date per data type from Google Fit
    val dataTypeLastSyncedDate = mutableMapOf<HealthDataType, Date>()

    override fun arePermissionsAlreadyGranted(
        readTypes: List<HealthDataType>?,
        writeTypes: List<HealthDataType>?,
        includeHistorical: Map<HealthDataType, Boolean>
    ) =
        googleFitPermission.arePermissionsAlreadyGranted(readTypes, writeTypes, includeHistorical)

    override fun requestAuthorization(
        activity: Activity,
        readTypes: List<HealthDataType>?,
        writeTypes: List<HealthDataType>?,
        includeHistorical: Map<HealthDataType, Boolean>
    ) =
        googleFitPermission.requestAuthorization(activity, readTypes, writeTypes, includeHistorical)

    override val permissionGranted: MutableLiveData<Boolean>
        get() = googleFitPermission.permissionGranted

    override fun start() {
        if (cortexSessionInfo.currentUser == null) {
            Log.w(TAG, "Cannot start google fit uploader, invalid user!")
        } else
            launch {
                // Runs until stop() cancels this coroutine, which takes effect at the loop check
                // or during the delay between rounds.
                while (isActive) {
                    Log.d(TAG, "Starting to upload google fit data.")
                    upload()
                    Log.d(TAG, "Finished uploading google fit data.")
                    // wait before the next upload round
                    delay(RESCHEDULE_INTERVAL_MILLIS)
                    Log.d(TAG, "Rescheduled google fit data uploader.")
                }
            }
    }

    /**
     * Only the children are cancelled, so uploaderJob stays active and start() can launch a new
     * loop later.
     */
    override fun stop() = coroutineContext.cancelChildren()

    override fun saveGrantedPermissions(
        readTypes: List<HealthDataType>?,
        writeTypes: List<HealthDataType>?,
        includeHistorical: Map<HealthDataType, Boolean>
    ) = googleFitPermission.saveGrantedPermissions(readTypes, writeTypes, includeHistorical)

    /**
     * An exception that escapes one data type, such as from getPeriodToUpload, skips every type
     * after it for this round.
     */
    suspend fun upload() {
        val availablePermissionTypes =
            preferences.getHealthTypeGrantedPermissions(accountId, PermissionAccessType.READ)

        try {
            availablePermissionTypes.forEach { dataType ->
                uploadDataType(dataType)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error while upload google fit data:", e)
        }
    }

    suspend fun uploadDataType(dataType: HealthDataType) {
        var periodToUpload = getPeriodToUpload(dataType)
        // Each pass moves the start to the previous end, so the loop ends once less than five
        // minutes remain, even if the read returned null.
        while (periodToUpload != null && currentCoroutineContext().isActive) {
            try {
                val listOfRecords = dataReader.read(
                    dataType,
                    periodToUpload.from,
                    periodToUpload.to
                )

                if (listOfRecords != null) {
                    Log.d(
                        TAG,
                        "Uploading $dataType from: ${periodToUpload.from} to: ${periodToUpload.to} # of records: ${listOfRecords.size}"
                    )
                    dataWriter.write(dataType, listOfRecords.toMutableList())
                    Log.d(TAG, "Data batch upload completed for data type: $dataType")
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Log.e(TAG, "Unexpected exception while trying to upload google fit data", e)
            }
            // remember how far this data type has been synced, then move on to the next period
            dataTypeLastSyncedDate.put(dataType, periodToUpload.to)
            periodToUpload = getPeriodToUpload(dataType)
        }
    }

    private fun getPeriodToUpload(dataType: HealthDataType): UploadBlock? {

        val permissionGrantedDate = preferences.healthTypeGrantedDate(accountId, dataType)
        val uploadAllData = preferences.healthTypeIncludesHistorical(accountId, dataType)
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = GOOGLE_FIT_RELEASE_DATE_MILLIS
        // starting point, the Google Fit release date unless this data type was synced before
        var timeFrom = calendar.time
        // ending point, never future
        val timeTo = Date()
        // Progress is kept only in memory, so a new instance starts again from the release date or
        // the permission date.
        val gFitTimeFrom = dataTypeLastSyncedDate[dataType]

        if (gFitTimeFrom != null)
            timeFrom = gFitTimeFrom

        // if historical sync is not allowed, aka start from permission date
        if (!uploadAllData) {
            // Without historical access, nothing earlier than the permission date is read, even on
            // the first sync.
            if (timeFrom.before(permissionGrantedDate)) {
                timeFrom = permissionGrantedDate
            }
        }

        // if user doesn't want to sync historical and timeFrom is after permission date, then we will sync data
        // from that point

        calendar.time = timeFrom
        // For example, with maxNumberOfDaysToRequestSamples of 30, a period starting at day 0 ends
        // at day 30, or now if that comes sooner.
        calendar.add(Calendar.DATE, dataType.maxNumberOfDaysToRequestSamples)

        // we have used a segment of time to sync data, and that pushes ending date to the future,
        // we dont want to synchronize future data so lets set it to current
        val endingColumnTime =
            if (calendar.time.after(timeTo)) {
                timeTo
            } else {
                calendar.time
            }

        // the period is shorter than the reschedule interval, wait for more data
        if (endingColumnTime.time - timeFrom.time < RESCHEDULE_INTERVAL_MILLIS)
            // The threshold is 300000 ms, so the last period of a round may be short but never
            // under five minutes.
            return null

        Log.d(
            TAG,
            "start: $timeFrom, end: $endingColumnTime "
                    + "permissionGrantedDate: $permissionGrantedDate"
        )

        return UploadBlock(data = dataType, from = timeFrom, to = endingColumnTime)
    }

    // Helpers
    private val accountId: String
        get() = cortexSessionInfo.currentUser?.id?.let { it.stringRepresentation() }
                ?: throw RuntimeException("There must be a valid user")
}
