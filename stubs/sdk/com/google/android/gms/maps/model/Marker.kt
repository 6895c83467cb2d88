// Stand-in for Google Maps (play-services-maps needs the Play services app): a marker placed on
// the stand-in map.
package com.google.android.gms.maps.model

class Marker internal constructor(val position: LatLng?)
