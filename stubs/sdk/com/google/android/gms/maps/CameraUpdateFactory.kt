// Stand-in for Google Maps (play-services-maps needs the Play services app): CameraUpdateFactory,
// the called members only.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate = CameraUpdate(latLng, zoom)
}
