// Stand-in for Google Play services Fit (play-services-fitness is served in no version): the
// called health data types.
package com.google.android.gms.fitness.data

object HealthDataTypes {
    @JvmField val TYPE_BODY_TEMPERATURE = DataType("com.google.body.temperature", HealthFields.FIELD_BODY_TEMPERATURE)
    @JvmField val TYPE_BASAL_BODY_TEMPERATURE = DataType("com.google.body.temperature.basal", HealthFields.FIELD_BODY_TEMPERATURE)
    @JvmField val TYPE_BLOOD_GLUCOSE = DataType("com.google.blood_glucose", HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL)
    /**
     * Only systolic and diastolic here; the real type also has body position and measurement
     * location fields.
     */
    @JvmField val TYPE_BLOOD_PRESSURE = DataType("com.google.blood_pressure",
            HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC, HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC)
    @JvmField val TYPE_MENSTRUATION = DataType("com.google.menstruation", HealthFields.FIELD_MENSTRUAL_FLOW)
    @JvmField val TYPE_OVULATION_TEST = DataType("com.google.ovulation_test", HealthFields.FIELD_OVULATION_TEST_RESULT)
    @JvmField val TYPE_OXYGEN_SATURATION = DataType("com.google.oxygen_saturation", HealthFields.FIELD_OXYGEN_SATURATION)
}
