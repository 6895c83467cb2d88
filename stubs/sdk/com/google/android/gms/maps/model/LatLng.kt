// Stand-in for Google Maps (play-services-maps needs the Play services app): LatLng, the called
// members only.
package com.google.android.gms.maps.model

/**
 * Kept as given here; the LatLng of Google Maps clamps latitude to -90..90 and wraps longitude
 * into -180..180.
 */
data class LatLng(val latitude: Double, val longitude: Double)
