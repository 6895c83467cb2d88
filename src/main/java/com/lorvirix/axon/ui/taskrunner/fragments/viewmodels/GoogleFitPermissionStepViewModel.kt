/*
 * Drives a Google Fit permission step. It derives the read and write data types and per-type
 * historical flags from the step's permission entries, asks the uploader whether these are already
 * granted, and otherwise signals the UI to request them. The uploader's permissionGranted result
 * sets hasPermission on success or fires permissionRejected on refusal. startUploading saves the
 * derived grant and starts the uploader, so it belongs after hasPermission turns true.
 */
package com.lorvirix.axon.ui.taskrunner.fragments.viewmodels

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitUploader
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitUtils
import com.lorvirix.axon.managers.uploader.gfit.model.HealthDataType
import com.lorvirix.axon.model.step.GoogleFitPermissionsStep
import com.lorvirix.axon.ui.base.SingleLiveEvent
import java.util.EnumMap

class GoogleFitPermissionStepViewModel(
        val step: GoogleFitPermissionsStep,
        private val googleFitRepository: GoogleFitUploader,
        val googleFitUtils: GoogleFitUtils) : ViewModel() {

    companion object {
        const val PERMISSION_READ = 1
        const val PERMISSION_WRITE = 2
        /**
         * Equals 3, so an entry with readWrite 3 counts in both the read and the write lists.
         */
        const val PERMISSION_READ_WRITE = PERMISSION_READ + PERMISSION_WRITE
    }

    val requestPermission: MutableLiveData<Unit> = MutableLiveData()
    val hasPermission: MediatorLiveData<Boolean> = MediatorLiveData()
    val permissionRejected: SingleLiveEvent<Unit> = SingleLiveEvent()

    /**
     * Recomputed on every access. Only read or read-write entries contribute, and when a type is
     * listed twice the first entry's includeHistorical value is kept.
     */
    private val includeHistoricalPerType: Map<HealthDataType, Boolean>
        get() {
            val permissionMap: MutableMap<HealthDataType, Boolean> = EnumMap(HealthDataType::class.java)
            for (permission in step.permissions) {
                val subType = permission.subType ?: continue
                val type = HealthDataType.fromString(subType)
                if (type != null && (permission.readWrite?.toInt() == PERMISSION_READ || permission.readWrite?.toInt() == PERMISSION_READ_WRITE)
                        && !permissionMap.containsKey(type)) {
                    permissionMap[type] = permission.includeHistorical()
                }
            }
            return permissionMap
        }

    val readPermissions: List<HealthDataType>
        get() = getPermissions(step, GoogleFitPermissionStepViewModel.PERMISSION_READ)

    val writePermissions: List<HealthDataType>
        get() = getPermissions(step, GoogleFitPermissionStepViewModel.PERMISSION_WRITE)

    init {
        // Seeds the status at construction, before any request, so a step whose permissions are
        // already granted can move on without asking.
        hasPermission.postValue(googleFitRepository.arePermissionsAlreadyGranted(readPermissions, writePermissions, includeHistoricalPerType))
        hasPermission.addSource(googleFitRepository.permissionGranted) {
            if (it) {
                // The fragment's Next then saves the grant and starts the uploader, once.
                hasPermission.value = true
            } else {
                permissionRejected.postValue(Unit)
            }
        }
    }

    /**
     * Keeps entries whose subtype maps to a known type and whose readWrite equals the requested
     * kind or 3. Entries with no subtype or an unknown one are skipped, and duplicates are dropped
     * in first-seen order.
     */
    private fun getPermissions(step: GoogleFitPermissionsStep, permissionType: Int): List<HealthDataType> {
        val healthDataTypes = mutableListOf<HealthDataType>()
        for (permission in step.permissions) {
            val subType = permission.subType ?: continue
            val type = HealthDataType.fromString(subType)
            if (type != null && (permission.readWrite?.toInt() == permissionType || permission.readWrite?.toInt() == GoogleFitPermissionStepViewModel.PERMISSION_READ_WRITE)
                    && !healthDataTypes.contains(type)) {
                healthDataTypes.add(type)
            }
        }
        return healthDataTypes
    }

    fun requestAuthorization() {
        // Checked again here because the grant may have changed since the check in init.
        if (googleFitRepository.arePermissionsAlreadyGranted(readPermissions, writePermissions, includeHistoricalPerType)) {
            hasPermission.postValue(true)
            return
        }
        requestPermission.postValue(Unit)
    }

    fun startUploading() {
        googleFitRepository.saveGrantedPermissions(readPermissions, writePermissions, includeHistoricalPerType)
        googleFitRepository.start()
    }
}
