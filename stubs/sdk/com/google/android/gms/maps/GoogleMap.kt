// Stand-in for Google Maps (play-services-maps needs the Play services app): GoogleMap, the
// called members only. It keeps its camera and markers; a tap on the map's surface (see
// SupportMapFragment) reaches the click listener as the position under the finger.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor() {

    fun interface OnMapClickListener {
        fun onMapClick(position: LatLng)
    }

    val uiSettings = UiSettings()
    var isMyLocationEnabled: Boolean = false

    var cameraTarget = LatLng(0.0, 0.0)
        private set
    var cameraZoom = 2f
        private set
    val markers = mutableListOf<Marker>()

    private var onMapClickListener: OnMapClickListener? = null

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        onMapClickListener = listener
    }

    fun clear() {
        markers.clear()
    }

    fun addMarker(options: MarkerOptions): Marker = Marker(options.position).also { markers.add(it) }

    fun moveCamera(update: CameraUpdate) {
        cameraTarget = update.target
        cameraZoom = update.zoom
    }

    /**
     * Moves at once here, with no animation as on Google Maps.
     */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    /**
     * The position under a point of the map's surface: a world 256 * 2^zoom pixels wide, centred
     * on the camera target.
     */
    internal fun click(x: Float, y: Float, width: Int, height: Int) {
        val degreesPerPixel = 360.0 / (256.0 * Math.pow(2.0, cameraZoom.toDouble()))
        // Latitude is linear in screen pixels here; Google Maps projects with Web Mercator.
        val latitude = (cameraTarget.latitude - (y - height / 2f) * degreesPerPixel).coerceIn(-85.0, 85.0)
        var longitude = cameraTarget.longitude + (x - width / 2f) * degreesPerPixel
        longitude = ((longitude + 540.0) % 360.0) - 180.0
        onMapClickListener?.onMapClick(LatLng(latitude, longitude))
    }
}
