// Stand-in for Google Play services Fit (play-services-fitness is served in no version): the data
// sets of one aggregation bucket of a read.
package com.google.android.gms.fitness.data

class Bucket(val dataSets: List<DataSet>)
