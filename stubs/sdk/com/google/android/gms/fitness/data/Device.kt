// Stand-in for Google Play services Fit (play-services-fitness is served in no version): the
// device a data source records on.
package com.google.android.gms.fitness.data

class Device(val manufacturer: String, val model: String, val uid: String, val type: Int)
