// Stand-in for fused location (play-services-location needs the Play services app):
// LocationServices, the called members only.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext)
}
