// Stand-in for Google Maps (play-services-maps needs the Play services app): a camera move to a
// target and zoom.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

class CameraUpdate internal constructor(val target: LatLng, val zoom: Float)
