/*
 * Lists each health metric the uploader reads, with the longest span of days fetched in one
 * request and, for nutrition metrics, the key of its value. fromString turns a stored or
 * permission name back into a constant.
 */
package com.lorvirix.axon.managers.uploader.gfit.model

/**
 * The health data types a study can ask Google Fit for. maxNumberOfDaysToRequestSamples is the
 * longest period read at once (frequent samples get shorter periods); nutrient is the key of a
 * nutrition type in Google Fit's nutrients map.
 */
enum class HealthDataType(val maxNumberOfDaysToRequestSamples: Int, val nutrient: String? = null) {
    STEP_COUNT_DELTA(7),
    STEP_COUNT_CADENCE(7),
    STEP_COUNT_CUMULATIVE(7),
    ACTIVITY_SEGMENT(7),
    CALORIES_EXPENDED(7),
    BASAL_METABOLIC_RATE(30),
    POWER_SAMPLE(7),
    ACTIVITY_SAMPLES(7),
    HEART_RATE_BPM(7),
    DISTANCE_DELTA(7),
    SPEED(7),
    CYCLING_WHEEL_RPM(7),
    CYCLING_WHEEL_REVOLUTION(7),
    CYCLING_PEDALING_CUMULATIVE(7),
    CYCLING_PEDALING_CADENCE(7),
    HEIGHT(30),
    WEIGHT(30),
    BODY_FAT_PERCENTAGE(30),
    /**
     * Only the NUTRITION_ constants carry a nutrient key; every other constant leaves it null.
     */
    NUTRITION_SODIUM(30, "sodium"),
    NUTRITION_POTASSIUM(30, "potassium"),
    NUTRITION_CHOLESTEROL(30, "cholesterol"),
    NUTRITION_IRON(30, "iron"),
    NUTRITION_CALCIUM(30, "calcium"),
    NUTRITION_CALORIES(30, "calories"),
    NUTRITION_TOTAL_FAT(30, "fat.total"),
    NUTRITION_TRANS_FAT(30, "fat.trans"),
    NUTRITION_UNSATURATED_FAT(30, "fat.unsaturated"),
    NUTRITION_TOTAL_CARBS(30, "carbs.total"),
    NUTRITION_SUGAR(30, "sugar"),
    NUTRITION_SATURATED_FAT(30, "fat.saturated"),
    NUTRITION_PROTEIN(30, "protein"),
    NUTRITION_MONOUNSATURATED_FAT(30, "fat.monounsaturated"),
    NUTRITION_POLYUNSATURATED_FAT(30, "fat.polyunsaturated"),
    NUTRITION_DIETARY_FIBER(30, "dietary_fiber"),
    NUTRITION_VITAMIN_A(30, "vitamin_a"),
    NUTRITION_VITAMIN_C(30, "vitamin_c"),
    HYDRATION(30),
    HEALTH_BODY_TEMPERATURE(30),
    HEALTH_BASAL_BODY_TEMPERATURE(30),
    HEALTH_BLOOD_GLUCOSE_LEVEL(30),
    HEALTH_BLOOD_PRESSURE_DIASTOLIC(30),
    HEALTH_BLOOD_PRESSURE_SYSTOLIC(30),
    HEALTH_MENSTRUATION(30),
    HEALTH_OVULATION_TEST(30),
    HEALTH_OXYGEN_SATURATION(30);

    companion object {
        /**
         * Accepts the constant's own name (toString(), as stored in preferences) and a step
         * permission's subType, both ignoring case and word separators ("stepCountDelta",
         * "step_count_delta"). Unknown names give null.
         */
        fun fromString(value: String): HealthDataType? {
            // Keeps letters and digits only. "step_count_delta" and "stepCountDelta" both become
            // stepcountdelta, which equals STEP_COUNT_DELTA's filtered name STEPCOUNTDELTA when
            // case is ignored.
            val key = value.filter { it.isLetterOrDigit() }
            // Constants are tried in declaration order and the first match wins. An empty or
            // all-punctuation value leaves an empty key, which no name matches, so it gives null.
            return values().firstOrNull { it.name.filter { c -> c.isLetterOrDigit() }.equals(key, true) }
        }
    }
}
