/*
 * Declares how Google Fit authorization is requested, checked and saved for optional read and
 * write data type lists, with a per-type flag for historical data. An observable flag reports
 * whether permission was granted.
 */
package com.lorvirix.axon.managers.uploader.gfit

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import com.lorvirix.axon.managers.uploader.gfit.model.HealthDataType

interface GoogleFitPermission {

    val permissionGranted: MutableLiveData<Boolean>

    fun requestAuthorization(activity: Activity, readTypes: List<HealthDataType>?,
                             writeTypes: List<HealthDataType>?, includeHistorical: Map<HealthDataType, Boolean>)

    fun arePermissionsAlreadyGranted(readTypes: List<HealthDataType>?,
                                     writeTypes: List<HealthDataType>?, includeHistorical: Map<HealthDataType, Boolean>): Boolean

    fun saveGrantedPermissions(readTypes: List<HealthDataType>?,
                               writeTypes: List<HealthDataType>?, includeHistorical: Map<HealthDataType, Boolean>)

}
