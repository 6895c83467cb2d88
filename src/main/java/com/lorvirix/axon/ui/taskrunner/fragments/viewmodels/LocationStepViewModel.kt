/*
 * Supplies a location step's map with a selected position through currentlySelectedLatLng, which
 * carries a LatLng or null paired with a flag saying whether the user caused it. On load, a stored
 * "latitude:longitude" response is preferred, and the device's last known location is used only
 * when nothing is stored and the step allows it. Address search geocodes on the IO dispatcher and
 * posts the first match, or posts a user-triggered null when there is no match or geocoding throws
 * an IOException.
 */
package com.lorvirix.axon.ui.taskrunner.fragments.viewmodels

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.app.Application
import android.location.Geocoder
import android.util.Log
import androidx.annotation.WorkerThread
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.LocationStep
import com.lorvirix.axon.ui.taskrunner.fragments.permission.PermissionRequestListener
import com.lorvirix.axon.utils.LocalizationUtils
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LocationStepViewModel(
    context: Application,
    val stepResponse: StepResponse<String>,
    private val localizationUtils: LocalizationUtils
) : AndroidViewModel(context) {
    /**
     * Used only by obtainCurrentLocation to read the last known location.
     */
    private val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
    val locationPermissionStatus: PermissionRequestListener =
        PermissionRequestListener(context, ACCESS_FINE_LOCATION)
    val step: LocationStep = stepResponse.step as LocationStep
    /**
     * The Boolean is true for search results and not-found notices, and false for the initial
     * load.
     */
    val currentlySelectedLatLng: MutableLiveData<Pair<LatLng?, Boolean>> = MutableLiveData()
    /**
     * Appending the step id gives each step's map fragment its own tag.
     */
    val currentMapFragmentTag = "map_fragment${this.step.id.stringRepresentation()}"
    val defaultZoomLevel = this.step.defaultZoomLevel

    private fun assembleResultWith(
        location: LatLng?,
        isUserTriggered: Boolean = false
    ): Pair<LatLng?, Boolean> {
        // The default of false means only callers that pass true mark a result as user-triggered.
        return Pair(location, isUserTriggered)
    }

    /** Notifies the `liveData` with value `null` in order to notify the
     * search result location was not found (`null` LatLng) */
    private fun notifySearchResultNotFound() {
        val result = assembleResultWith(null, true)
        currentlySelectedLatLng.postValue(result)
    }

    /** Parses a stored "latitude:longitude" response into a [LatLng]. */
    @SuppressLint("MissingPermission")
    private fun obtainLocationFrom(locationStepResponse: StepResponse<String>): LatLng? {
        // A null or blank response leaves this null, so the caller falls back to the current
        // location.
        var result: LatLng? = null
        locationStepResponse.response?.let {
            if (it.isNotBlank()) {
                // For example, "52.5:13.4" splits into ["52.5", "13.4"] and becomes LatLng(52.5,
                // 13.4).
                val locationCoordinates = it.split(":")
                if (locationCoordinates.isNotEmpty()) {
                    result = LatLng(
                        locationCoordinates[0].toDouble(), locationCoordinates[1].toDouble()
                    )
                }
            }
        }
        return result
    }

    @SuppressLint("MissingPermission")
    suspend fun obtainCurrentLocation(): LatLng? {
        if (step.useCurrentLocation) {
            // Bridges the Task callbacks into a suspending call; each callback resumes exactly
            // once, with null when there is no cached location or the request fails.
            return suspendCoroutine {
                fusedLocationProviderClient.lastLocation.addOnSuccessListener { location ->
                    if (location != null) {
                        it.resume(LatLng(location.latitude, location.longitude))
                    } else {
                        it.resume(null)
                    }
                }.addOnFailureListener { _ ->
                    it.resume(null)
                }
            }
        }
        // When the step does not use the current location, no location request is made.
        return null
    }

    fun obtainLocationFromResponseOrCurrent() {
        viewModelScope.launch {
            // The stored response wins, and the current location is asked for only when nothing is
            // stored.
            val result = obtainLocationFrom(stepResponse) ?: obtainCurrentLocation()
            val postResult = assembleResultWith(result)
            // Posted with the flag left false, which marks this as an initial location rather than
            // a user choice.
            currentlySelectedLatLng.postValue(postResult)
        }
    }

    @WorkerThread
    fun searchFor(address: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // The preferred locale is used when one is set and parses; otherwise the device
            // default is used.
            val preferredLocale = localizationUtils.getPreferredLocale(getApplication())
            val locale = preferredLocale?.let { localizationUtils.getLocaleFromString(it) }
            val geocoder =
                Geocoder(getApplication(), locale ?: Locale.getDefault())
            val locationResult = try {
                // Asks for at most one result, so only the best match is considered.
                val foundLocation = geocoder.getFromLocationName(address, 1)
                if (!foundLocation.isNullOrEmpty()) {
                    val result = foundLocation[0]
                    val latlng = LatLng(result.latitude, result.longitude)
                    assembleResultWith(latlng, true)
                } else {
                    // Returning from the launch skips the final post, so the not-found null is the
                    // only value sent.
                    notifySearchResultNotFound()
                    return@launch
                }
            } catch (e: IOException) {
                Log.e(
                    "LocationStepVM",
                    "Unable to Geocode a location for [$address]; returning `null` LatLng.",
                    e
                )
                // A geocoding I/O failure is reported to observers the same way as a missing
                // match.
                notifySearchResultNotFound()
                return@launch
            }
            currentlySelectedLatLng.postValue(locationResult)
        }
    }
}
