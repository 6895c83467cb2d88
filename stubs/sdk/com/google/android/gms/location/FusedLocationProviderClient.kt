// Stand-in for fused location (play-services-location needs the Play services app):
// FusedLocationProviderClient, the called members only. The last location is the device's
// freshest last known fix from its location providers.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient internal constructor(private val context: Context) {

    val lastLocation: Task<Location?>
        @SuppressLint("MissingPermission")
        get() {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val location = locationManager.getProviders(true)
                .mapNotNull { locationManager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
            // The task is complete at once here; Play services completes its lastLocation task
            // later, once the fused provider answers.
            return Tasks.forResult(location)
        }
}
