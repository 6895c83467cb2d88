// Stand-in for Google Play services Fit (play-services-fitness is served in no version): where a
// data set comes from (stream name, app, device).
package com.google.android.gms.fitness.data

class DataSource(val dataType: DataType, val name: String, val appPackageName: String?, val device: Device?)
