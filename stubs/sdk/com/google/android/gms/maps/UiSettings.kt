// Stand-in for Google Maps (play-services-maps needs the Play services app): UiSettings, the
// called members only.
package com.google.android.gms.maps

class UiSettings internal constructor() {
    /**
     * Google Maps defaults this to true.
     */
    var isMapToolbarEnabled: Boolean = false
    var isZoomControlsEnabled: Boolean = false
}
