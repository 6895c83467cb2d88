// Stand-in for Google Play services Fit (play-services-fitness is served in no version): the
// called members of DataType, a named list of fields. Parcelled by name, so a type sent in an
// intent comes back as the same constant.
package com.google.android.gms.fitness.data

import android.os.Parcel
import android.os.Parcelable

class DataType(val name: String, vararg fields: Field) : Parcelable {

    val fields: List<Field> = fields.toList()

    init {
        ALL[name] = this
    }

    override fun equals(other: Any?) = other is DataType && other.name == name

    override fun hashCode() = name.hashCode()

    override fun toString() = name

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(name)

    companion object {
        private val ALL = mutableMapOf<String, DataType>()

        @JvmField val TYPE_STEP_COUNT_DELTA = DataType("com.google.step_count.delta", Field.FIELD_STEPS)
        @JvmField val TYPE_STEP_COUNT_CADENCE = DataType("com.google.step_count.cadence", Field.FIELD_RPM)
        @JvmField val TYPE_STEP_COUNT_CUMULATIVE = DataType("com.google.step_count.cumulative", Field.FIELD_STEPS)
        @JvmField val TYPE_ACTIVITY_SEGMENT = DataType("com.google.activity.segment", Field.FIELD_ACTIVITY)
        @JvmField val TYPE_CALORIES_EXPENDED = DataType("com.google.calories.expended", Field.FIELD_CALORIES)
        @JvmField val TYPE_BASAL_METABOLIC_RATE = DataType("com.google.calories.bmr", Field.FIELD_CALORIES)
        @JvmField val TYPE_POWER_SAMPLE = DataType("com.google.power.sample", Field.FIELD_WATTS)
        @JvmField val TYPE_ACTIVITY_SAMPLES = DataType("com.google.activity.samples", Field.FIELD_ACTIVITY_CONFIDENCE)
        @JvmField val TYPE_HEART_RATE_BPM = DataType("com.google.heart_rate.bpm", Field.FIELD_BPM)
        @JvmField val TYPE_DISTANCE_DELTA = DataType("com.google.distance.delta", Field.FIELD_DISTANCE)
        @JvmField val TYPE_SPEED = DataType("com.google.speed", Field.FIELD_SPEED)
        @JvmField val TYPE_CYCLING_WHEEL_RPM = DataType("com.google.cycling.wheel_revolution.rpm", Field.FIELD_RPM)
        @JvmField val TYPE_CYCLING_WHEEL_REVOLUTION = DataType("com.google.cycling.wheel_revolution.cumulative", Field.FIELD_REVOLUTIONS)
        @JvmField val TYPE_CYCLING_PEDALING_CUMULATIVE = DataType("com.google.cycling.pedaling.cumulative", Field.FIELD_REVOLUTIONS)
        @JvmField val TYPE_CYCLING_PEDALING_CADENCE = DataType("com.google.cycling.pedaling.cadence", Field.FIELD_RPM)
        @JvmField val TYPE_HEIGHT = DataType("com.google.height", Field.FIELD_HEIGHT)
        @JvmField val TYPE_WEIGHT = DataType("com.google.weight", Field.FIELD_WEIGHT)
        @JvmField val TYPE_BODY_FAT_PERCENTAGE = DataType("com.google.body.fat.percentage", Field.FIELD_PERCENTAGE)
        // Only the nutrients field here; the real type also has meal type and food item fields.
        @JvmField val TYPE_NUTRITION = DataType("com.google.nutrition", Field.FIELD_NUTRIENTS)
        @JvmField val TYPE_HYDRATION = DataType("com.google.hydration", Field.FIELD_VOLUME)

        @JvmField val CREATOR = object : Parcelable.Creator<DataType> {
            override fun createFromParcel(source: Parcel): DataType {
                HealthDataTypes.TYPE_BODY_TEMPERATURE // loads the health types into ALL
                // An unregistered name throws NoSuchElementException here, while the real DataType
                // also parcels its fields and so rebuilds any type.
                return ALL.getValue(source.readString()!!)
            }
            override fun newArray(size: Int) = arrayOfNulls<DataType>(size)
        }
    }
}
