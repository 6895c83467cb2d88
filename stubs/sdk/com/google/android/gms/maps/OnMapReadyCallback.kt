// Stand-in for Google Maps (play-services-maps needs the Play services app): OnMapReadyCallback.
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}
