// Stand-in for Google Maps (play-services-maps needs the Play services app): MarkerOptions, the
// called members only.
package com.google.android.gms.maps.model

class MarkerOptions {
    var position: LatLng? = null
        private set

    fun position(latLng: LatLng): MarkerOptions = apply { position = latLng }
}
