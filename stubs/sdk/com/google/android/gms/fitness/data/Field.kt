// Stand-in for Google Play services Fit (play-services-fitness is served in no version): the
// called members of Field, a named and typed value slot of a data type.
package com.google.android.gms.fitness.data

class Field(val name: String, val format: Int) {

    override fun equals(other: Any?) = other is Field && other.name == name && other.format == format

    override fun hashCode() = name.hashCode() * 31 + format

    override fun toString() = "$name($format)"

    companion object {
        const val FORMAT_INT32 = 1
        const val FORMAT_FLOAT = 2
        const val FORMAT_STRING = 3
        const val FORMAT_MAP = 4

        @JvmField val FIELD_STEPS = Field("steps", FORMAT_INT32)
        @JvmField val FIELD_RPM = Field("rpm", FORMAT_FLOAT)
        @JvmField val FIELD_ACTIVITY = Field("activity", FORMAT_INT32)
        @JvmField val FIELD_CALORIES = Field("calories", FORMAT_FLOAT)
        @JvmField val FIELD_WATTS = Field("watts", FORMAT_FLOAT)
        @JvmField val FIELD_ACTIVITY_CONFIDENCE = Field("activity_confidence", FORMAT_MAP)
        @JvmField val FIELD_BPM = Field("bpm", FORMAT_FLOAT)
        @JvmField val FIELD_SPEED = Field("speed", FORMAT_FLOAT)
        @JvmField val FIELD_REVOLUTIONS = Field("revolutions", FORMAT_INT32)
        @JvmField val FIELD_HEIGHT = Field("height", FORMAT_FLOAT)
        @JvmField val FIELD_WEIGHT = Field("weight", FORMAT_FLOAT)
        @JvmField val FIELD_PERCENTAGE = Field("percentage", FORMAT_FLOAT)
        @JvmField val FIELD_DISTANCE = Field("distance", FORMAT_FLOAT)
        @JvmField val FIELD_NUTRIENTS = Field("nutrients", FORMAT_MAP)
        @JvmField val FIELD_VOLUME = Field("volume", FORMAT_FLOAT)
    }
}
