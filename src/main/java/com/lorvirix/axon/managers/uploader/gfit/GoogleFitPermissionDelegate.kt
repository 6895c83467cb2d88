package com.lorvirix.axon.managers.uploader.gfit

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.lorvirix.axon.managers.uploader.gfit.model.HealthDataType
import com.lorvirix.axon.managers.uploader.gfit.model.PermissionAccessType
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.cortex.model.SessionInfo

/**
 * Checks and requests Google Fit access, and records each granted type in the current user's
 * preferences so that later reads do not need a Google Sign-In query.
 */
internal class GoogleFitPermissionDelegate constructor(private val context: Context,
                                                       private val cortexSessionInfo: SessionInfo,
                                                       private val preferences: GoogleFitPreferences,
                                                       private val googleFitUtils: GoogleFitUtils,
                                                       private val axonUtils: AxonUtils2) : GoogleFitPermission {

    override val permissionGranted = MutableLiveData<Boolean>()
    /**
     * Creates an intent to start the permission activity.
     *
     * @param readTypes list of [HealthDataType] to get permission for reading
     * @param writeTypes list of [HealthDataType] to get permission for writing
     * @param activity current [Activity]
     */
    private fun startPermissionActivity(activity: Activity, readTypes: List<HealthDataType>?, writeTypes: List<HealthDataType>?) {
        val intent = Intent(activity, GoogleFitPermissionActivity::class.java).apply {
            // Only non-empty lists add an extra, so the permission activity receives only the
            // access types that were actually requested.
            if (!readTypes.isNullOrEmpty()) {
                val array = googleFitUtils.dataTypesArrayFromHealthFitDataType(readTypes)
                putParcelableArrayListExtra(PermissionAccessType.READ.toString(), array)
            }
            if (!writeTypes.isNullOrEmpty()) {
                val array = googleFitUtils.dataTypesArrayFromHealthFitDataType(writeTypes)
                putParcelableArrayListExtra(PermissionAccessType.WRITE.toString(), array)
            }
        }
        // If no activity can be resolved, nothing starts and permissionGranted is never posted for
        // this request.
        axonUtils.getActivity(activity)?.startActivity(intent)
    }


    /**
     * Verifies whether the Google Sign-In account has all required permissions for reading and/or writing.
     *
     * @param readTypes List of Health data types we need read access.
     * @param writeTypes List of Health data types we need write access.
     *
     * @return Boolean, true if the SignInAccount is not null and all requested permissions have been granted, false otherwise.
     */
    override fun arePermissionsAlreadyGranted(readTypes: List<HealthDataType>?, writeTypes: List<HealthDataType>?, includeHistorical: Map<HealthDataType, Boolean>): Boolean {

        // The account may be null, for example when no one is signed in. In that case
        // hasPermissions is false and nothing is saved.
        val account: GoogleSignInAccount? = GoogleSignIn.getLastSignedInAccount(context)

        val hasPermissions = GoogleSignIn.hasPermissions(
                account, googleFitUtils.buildFitnessOptions(
                googleFitUtils.dataTypesArrayFromHealthFitDataType(readTypes),
                googleFitUtils.dataTypesArrayFromHealthFitDataType(writeTypes)))

        // This check also writes to preferences. A successful check records the grant with the
        // current date, unless that type was already recorded.
        if (hasPermissions) saveGrantedPermissions(readTypes, writeTypes, includeHistorical)

        return hasPermissions
    }

    override fun requestAuthorization(activity: Activity, readTypes: List<HealthDataType>?, writeTypes: List<HealthDataType>?, includeHistorical: Map<HealthDataType, Boolean>) {

        if (arePermissionsAlreadyGranted(readTypes, writeTypes, includeHistorical)) {
            // postValue can be called from any thread. Observers receive the value later on the
            // main thread, not during this call.
            permissionGranted.postValue(true)
        }
        else startPermissionActivity(activity, readTypes, writeTypes)
    }

    /**
     * Save the granted permissions.
     *
     * @param readTypes list of [HealthDataType] to store permission for reading
     * @param writeTypes list of [HealthDataType] to store permission for writing
     */
    override fun saveGrantedPermissions(readTypes: List<HealthDataType>?, writeTypes: List<HealthDataType>?, includeHistorical: Map<HealthDataType, Boolean>) {
        // A null user id stores the grants in the shared "common" preferences file instead of a
        // per-user one.
        val accountId = cortexSessionInfo.currentUser?.id?.stringRepresentation()
        // includeHistorical must have an entry for every read type. A missing entry throws a
        // NullPointerException partway through the loop.
        readTypes?.forEach { preferences.saveHealthTypePermissionGranted(accountId, it, PermissionAccessType.READ, includeHistorical[it]!!) }
        writeTypes?.forEach { preferences.saveHealthTypePermissionGranted(accountId, it, PermissionAccessType.WRITE, false) }
    }
}
