/*
 * Translates between the app's HealthDataType enum and Google Fit's DataType and Field constants,
 * and prepares Fit values for use on the app side. A list of HealthDataType entries becomes a list
 * of DataType objects, which buildFitnessOptions turns into read or write access requests. In the
 * other direction, a DataType plus a Field or nutrient name is matched back to one HealthDataType.
 * interestedFieldFromHealthDataType names the Field to read for that entry, and the Value can be
 * rescaled and rendered as text. The class keeps no state of its own apart from the AxonUtils2
 * instance used when a value format cannot be rendered.
 */
package com.lorvirix.axon.managers.uploader.gfit

import android.util.Log
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.HealthDataTypes
import com.google.android.gms.fitness.data.HealthFields
import com.google.android.gms.fitness.data.Value
import com.lorvirix.axon.managers.uploader.gfit.model.HealthDataType
import com.lorvirix.axon.utils.AxonUtils2

/**
 * axonUtils is only used by getStringFromValue, for value formats it does not otherwise handle.
 */
class GoogleFitUtils(val axonUtils: AxonUtils2) {

    /**
     * Null lists are skipped, so passing null for both yields options with no data types. A
     * DataType present in both lists is added twice, once with read access and once with write
     * access, into the same builder.
     */
    fun buildFitnessOptions(readTypes: List<DataType>?, writeTypes: List<DataType>?): FitnessOptions {

        val builder = FitnessOptions.builder()

        readTypes?.forEach {
            builder.addDataType(it, FitnessOptions.ACCESS_READ)
        }

        writeTypes?.forEach {
            builder.addDataType(it, FitnessOptions.ACCESS_WRITE)
        }

        return builder.build()
    }

    // Rescales values into the units used on the Lorvirix side
    fun convertToLorvirixStandardValues(field: Field, value: Value, nutrient: String? = null): Value {

        // The Value is changed in place and the same object is returned, so converting one Value
        // twice applies the factor twice. A vitamin_a nutrient is checked first, whatever the
        // field. Its map entry is forced non-null with !!, so a Value lacking that entry throws
        // NullPointerException.
        if (nutrient == "vitamin_a") {
            // Worked example: a vitamin_a entry of 1000 is stored back as 300.
            value.setKeyValue(nutrient, value.getKeyValue(nutrient)!! * 0.3f)
        } else if (field.equals(HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL)) {
            // Only the blood glucose field is rescaled, and only when no vitamin_a nutrient was
            // given. For example, a level of 5.5 becomes 99.0. Every other field and nutrient is
            // returned unchanged.
            value.setFloat(value.asFloat() * 18f)
        }
        return value

    }


    /**
     * Input order is kept, and a null list gives an empty list. Several entries share one
     * DataType, so the result can hold duplicates. For example, NUTRITION_SODIUM and
     * NUTRITION_IRON both add TYPE_NUTRITION, and the two blood pressure entries both add
     * TYPE_BLOOD_PRESSURE.
     */
    fun dataTypesArrayFromHealthFitDataType(types: List<HealthDataType>?): ArrayList<DataType> {
        val dataTypes = ArrayList<DataType>()

        types?.forEach {
            val gfitDataType = googleFitDataTypeFromHealthFitDataType(it)
            if (gfitDataType != null) {
                dataTypes.add(gfitDataType)
            }
        }

        return dataTypes
    }

    /**
     * Covers float, int32, string and map formats. A map value gives the nutrient's entry, or is
     * rendered whole through Value.toString() when no nutrient is named.
     */
    fun getStringFromValue(value: Value, nutrient: String? = null): String? {

        // The result depends only on the Value's own format, not on which Field it came from. A
        // float of 72 becomes "72.0" and an int32 of 72 becomes "72".
        return when (value.format) {
            Field.FORMAT_FLOAT -> {
                value.asFloat().toString()
            }
            Field.FORMAT_INT32 -> {
                return value.asInt().toString()
            }
            Field.FORMAT_STRING -> {
                value.asString()
            }
            Field.FORMAT_MAP -> {
                // If a nutrient is named but absent from the map, getKeyValue yields null.
                // Kotlin's toString on a null then gives the text "null" rather than a null
                // result.
                nutrient?.let { value.getKeyValue(it).toString() } ?: value.toString()
            }
            else -> {
                // Any other format returns whatever assertDebugModeOrNull returns.
                axonUtils.assertDebugModeOrNull("cannot get string from value")
            }
        }
    }



    /**
     * The when is a returned expression over the enum, so it must cover every HealthDataType. A
     * new enum entry will not compile until a branch is added here and in
     * interestedFieldFromHealthDataType. The mapping is many-to-one, so the DataType alone cannot
     * be turned back into an entry; the reverse lookup also needs the Field or the nutrient name.
     */
    fun googleFitDataTypeFromHealthFitDataType(type: HealthDataType): DataType? {

        return when (type) {
            HealthDataType.STEP_COUNT_DELTA -> {
                return DataType.TYPE_STEP_COUNT_DELTA
            }
            HealthDataType.STEP_COUNT_CADENCE -> {
                return DataType.TYPE_STEP_COUNT_CADENCE
            }
            HealthDataType.STEP_COUNT_CUMULATIVE -> {
                return DataType.TYPE_STEP_COUNT_CUMULATIVE
            }
            HealthDataType.ACTIVITY_SEGMENT -> {
                return DataType.TYPE_ACTIVITY_SEGMENT
            }
            HealthDataType.CALORIES_EXPENDED -> {
                return DataType.TYPE_CALORIES_EXPENDED
            }
            HealthDataType.BASAL_METABOLIC_RATE -> {
                return DataType.TYPE_BASAL_METABOLIC_RATE
            }
            HealthDataType.POWER_SAMPLE -> {
                return DataType.TYPE_POWER_SAMPLE
            }
            HealthDataType.ACTIVITY_SAMPLES -> {
                return DataType.TYPE_ACTIVITY_SAMPLES
            }
            HealthDataType.HEART_RATE_BPM -> {
                return DataType.TYPE_HEART_RATE_BPM
            }
            HealthDataType.DISTANCE_DELTA -> {
                return DataType.TYPE_DISTANCE_DELTA
            }
            HealthDataType.SPEED -> {
                return DataType.TYPE_SPEED
            }
            HealthDataType.CYCLING_WHEEL_RPM -> {
                return DataType.TYPE_CYCLING_WHEEL_RPM
            }
            HealthDataType.CYCLING_WHEEL_REVOLUTION -> {
                return DataType.TYPE_CYCLING_WHEEL_REVOLUTION
            }
            HealthDataType.CYCLING_PEDALING_CUMULATIVE -> {
                return DataType.TYPE_CYCLING_PEDALING_CUMULATIVE

            }
            HealthDataType.CYCLING_PEDALING_CADENCE -> {
                return DataType.TYPE_CYCLING_PEDALING_CADENCE

            }
            HealthDataType.HEIGHT -> {
                return DataType.TYPE_HEIGHT

            }
            HealthDataType.WEIGHT -> {
                return DataType.TYPE_WEIGHT

            }
            HealthDataType.BODY_FAT_PERCENTAGE -> {
                return DataType.TYPE_BODY_FAT_PERCENTAGE

            }
            // All nutrients collapse to the single TYPE_NUTRITION type. The nutrient itself is a
            // key in that type's nutrient map, which healthFitDataTypeFromGoogleFitType reads back
            // by name.
            HealthDataType.NUTRITION_SODIUM, HealthDataType.NUTRITION_POTASSIUM,
            HealthDataType.NUTRITION_CHOLESTEROL, HealthDataType.NUTRITION_IRON,
            HealthDataType.NUTRITION_CALCIUM, HealthDataType.NUTRITION_CALORIES,
            HealthDataType.NUTRITION_TOTAL_FAT, HealthDataType.NUTRITION_TRANS_FAT,
            HealthDataType.NUTRITION_UNSATURATED_FAT, HealthDataType.NUTRITION_TOTAL_CARBS,
            HealthDataType.NUTRITION_SUGAR, HealthDataType.NUTRITION_SATURATED_FAT,
            HealthDataType.NUTRITION_PROTEIN, HealthDataType.NUTRITION_MONOUNSATURATED_FAT,
            HealthDataType.NUTRITION_POLYUNSATURATED_FAT, HealthDataType.NUTRITION_DIETARY_FIBER,
            HealthDataType.NUTRITION_VITAMIN_A, HealthDataType.NUTRITION_VITAMIN_C -> {

                return DataType.TYPE_NUTRITION

            }
            HealthDataType.HYDRATION -> {
                return DataType.TYPE_HYDRATION
            }
            HealthDataType.HEALTH_BODY_TEMPERATURE -> {
                // From here on the types come from HealthDataTypes rather than DataType. The
                // reverse lookup tells these apart by their field names as well as their type
                // names.
                return HealthDataTypes.TYPE_BODY_TEMPERATURE
            }
            HealthDataType.HEALTH_BASAL_BODY_TEMPERATURE ->{
                return HealthDataTypes.TYPE_BASAL_BODY_TEMPERATURE
            }
            HealthDataType.HEALTH_BLOOD_GLUCOSE_LEVEL ->{
                return HealthDataTypes.TYPE_BLOOD_GLUCOSE
            }
            HealthDataType.HEALTH_BLOOD_PRESSURE_DIASTOLIC ->{
                // Diastolic and systolic share one DataType here;
                // interestedFieldFromHealthDataType gives each its own field.
                return HealthDataTypes.TYPE_BLOOD_PRESSURE
            }
            HealthDataType.HEALTH_BLOOD_PRESSURE_SYSTOLIC ->{
                return HealthDataTypes.TYPE_BLOOD_PRESSURE
            }
            HealthDataType.HEALTH_MENSTRUATION ->{
                return HealthDataTypes.TYPE_MENSTRUATION
            }
            HealthDataType.HEALTH_OVULATION_TEST ->{
                return HealthDataTypes.TYPE_OVULATION_TEST
            }
            HealthDataType.HEALTH_OXYGEN_SATURATION ->{
                return HealthDataTypes.TYPE_OXYGEN_SATURATION
            }
        }

    }


    /**
     * Matches on the data type name, ignoring case, rather than on object identity. For the health
     * types the field name must also match, for nutrition the nutrient. A null field or nutrient
     * never equals a non-null name, so those types then fall through to the log line and return null.
     */
    fun healthFitDataTypeFromGoogleFitType(type: DataType, field: Field?, nutrient: String? = null): HealthDataType? {

        // The plain fitness types are matched on the type name alone, and the field argument is
        // not consulted for them.
        if (type.name.equals(DataType.TYPE_STEP_COUNT_DELTA.name, true)) {
            return HealthDataType.STEP_COUNT_DELTA
        } else if (type.name.equals(DataType.TYPE_STEP_COUNT_CUMULATIVE.name, true)) {
            return HealthDataType.STEP_COUNT_CUMULATIVE
        } else if (type.name.equals(DataType.TYPE_STEP_COUNT_CADENCE.name, true)) {
            return HealthDataType.STEP_COUNT_CADENCE
        } else if (type.name.equals(DataType.TYPE_ACTIVITY_SEGMENT.name, true)) {
            return HealthDataType.ACTIVITY_SEGMENT
        } else if (type.name.equals(DataType.TYPE_CALORIES_EXPENDED.name, true)) {
            return HealthDataType.CALORIES_EXPENDED
        } else if (type.name.equals(DataType.TYPE_BASAL_METABOLIC_RATE.name, true)) {
            return HealthDataType.BASAL_METABOLIC_RATE
        } else if (type.name.equals(DataType.TYPE_POWER_SAMPLE.name, true)) {
            return HealthDataType.POWER_SAMPLE
        } else if (type.name.equals(DataType.TYPE_ACTIVITY_SAMPLES.name, true)) {
            return HealthDataType.ACTIVITY_SAMPLES
        } else if (type.name.equals(DataType.TYPE_HEART_RATE_BPM.name, true)) {
            return HealthDataType.HEART_RATE_BPM
        }  else if (type.name.equals(DataType.TYPE_SPEED.name, true)) {
            return HealthDataType.SPEED
        } else if (type.name.equals(DataType.TYPE_DISTANCE_DELTA.name, true)) {
            return HealthDataType.DISTANCE_DELTA
        } else if (type.name.equals(DataType.TYPE_CYCLING_WHEEL_RPM.name, true)) {
            return HealthDataType.CYCLING_WHEEL_RPM
        } else if (type.name.equals(DataType.TYPE_CYCLING_WHEEL_REVOLUTION.name, true)) {
            return HealthDataType.CYCLING_WHEEL_REVOLUTION
        } else if (type.name.equals(DataType.TYPE_CYCLING_PEDALING_CUMULATIVE.name, true)) {
            return HealthDataType.CYCLING_PEDALING_CUMULATIVE
        } else if (type.name.equals(DataType.TYPE_CYCLING_PEDALING_CADENCE.name, true)) {
            return HealthDataType.CYCLING_PEDALING_CADENCE
        } else if (type.name.equals(DataType.TYPE_HEIGHT.name, true)) {
            return HealthDataType.HEIGHT
        } else if (type.name.equals(DataType.TYPE_WEIGHT.name, true)) {
            return HealthDataType.WEIGHT
        } else if (type.name.equals(DataType.TYPE_BODY_FAT_PERCENTAGE.name, true)) {
            return HealthDataType.BODY_FAT_PERCENTAGE
        } else if (type.name.equals(DataType.TYPE_HYDRATION.name, true)) {
            return HealthDataType.HYDRATION
        }
        else if(type.name.equals(DataType.TYPE_NUTRITION.name, true)) {

            // Nutrition is told apart only by these nutrient names. A name not listed falls out of
            // this chain and ends at the log line.
            if (nutrient.equals("calcium", true)) {
                return HealthDataType.NUTRITION_CALCIUM
            } else if (nutrient.equals("calories", true)) {
                return HealthDataType.NUTRITION_CALORIES
            } else if (nutrient.equals("cholesterol", true)) {
                return HealthDataType.NUTRITION_CHOLESTEROL
            } else if (nutrient.equals("iron", true)) {
                return HealthDataType.NUTRITION_IRON
            } else if (nutrient.equals("potassium", true)) {
                return HealthDataType.NUTRITION_POTASSIUM
            } else if (nutrient.equals("sodium", true)) {
                return HealthDataType.NUTRITION_SODIUM
            } else if (nutrient.equals("vitamin_a", true)) {
                return HealthDataType.NUTRITION_VITAMIN_A
            } else if (nutrient.equals("vitamin_c", true)) {
                return HealthDataType.NUTRITION_VITAMIN_C
            } else if (nutrient.equals("fat.total", true)) {
                return HealthDataType.NUTRITION_TOTAL_FAT
            } else if (nutrient.equals("fat.trans", true)) {
                return HealthDataType.NUTRITION_TRANS_FAT
            } else if (nutrient.equals("fat.unsaturated", true)) {
                return HealthDataType.NUTRITION_UNSATURATED_FAT
            } else if (nutrient.equals("carbs.total", true)) {
                return HealthDataType.NUTRITION_TOTAL_CARBS
            } else if (nutrient.equals("sugar", true)) {
                return HealthDataType.NUTRITION_SUGAR
            } else if (nutrient.equals("fat.saturated", true)) {
                return HealthDataType.NUTRITION_SATURATED_FAT
            } else if (nutrient.equals("protein", true)) {
                return HealthDataType.NUTRITION_PROTEIN
            } else if (nutrient.equals("fat.monounsaturated", true)) {
                return HealthDataType.NUTRITION_MONOUNSATURATED_FAT
            } else if (nutrient.equals("fat.polyunsaturated", true)) {
                return HealthDataType.NUTRITION_POLYUNSATURATED_FAT
            } else if (nutrient.equals("dietary_fiber", true)) {
                return HealthDataType.NUTRITION_DIETARY_FIBER
            }

        } else if(type.name.equals(HealthDataTypes.TYPE_BASAL_BODY_TEMPERATURE.name, true)){

            // Basal and ordinary body temperature both use FIELD_BODY_TEMPERATURE, so only the
            // DataType name tells them apart.
            if(field?.name.equals(HealthFields.FIELD_BODY_TEMPERATURE.name, true)){
                return HealthDataType.HEALTH_BASAL_BODY_TEMPERATURE
            }

        } else if(type.name.equals(HealthDataTypes.TYPE_BODY_TEMPERATURE.name, true)){

            if(field?.name.equals(HealthFields.FIELD_BODY_TEMPERATURE.name, true)){
                return HealthDataType.HEALTH_BODY_TEMPERATURE
            }

        } else if(type.name.equals(HealthDataTypes.TYPE_BLOOD_GLUCOSE.name, true)){

            if(field?.name.equals(HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL.name, true)){
                return HealthDataType.HEALTH_BLOOD_GLUCOSE_LEVEL
            }

        } else if(type.name.equals(HealthDataTypes.TYPE_BLOOD_PRESSURE.name, true)){

            // This branch returns only for the systolic field. A diastolic field leaves the
            // if-else chain without a result and reaches the blood pressure check below. That
            // check therefore sits in a separate if rather than in this chain, where it could
            // never be reached.
            if(field?.name.equals(HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC.name, true)){
                return HealthDataType.HEALTH_BLOOD_PRESSURE_SYSTOLIC
            }

        }

        // Blood pressure is checked again for its second field
        if(type.name.equals(HealthDataTypes.TYPE_BLOOD_PRESSURE.name, true)){

            // Round trip: HEALTH_BLOOD_PRESSURE_DIASTOLIC maps to TYPE_BLOOD_PRESSURE and, through
            // interestedFieldFromHealthDataType, to FIELD_BLOOD_PRESSURE_DIASTOLIC. Those two
            // values come back here as HEALTH_BLOOD_PRESSURE_DIASTOLIC.
            if(field?.name.equals(HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC.name, true)){
                return HealthDataType.HEALTH_BLOOD_PRESSURE_DIASTOLIC
            }

        } else if(type.name.equals(HealthDataTypes.TYPE_MENSTRUATION.name, true)){

            if(field?.name.equals(HealthFields.FIELD_MENSTRUAL_FLOW.name, true)){
                return HealthDataType.HEALTH_MENSTRUATION
            }

        } else if(type.name.equals(HealthDataTypes.TYPE_OVULATION_TEST.name, true)){

            if(field?.name.equals(HealthFields.FIELD_OVULATION_TEST_RESULT.name, true)){
                return HealthDataType.HEALTH_OVULATION_TEST
            }

        } else if(type.name.equals(HealthDataTypes.TYPE_OXYGEN_SATURATION.name, true)){
            if(field?.name.equals(HealthFields.FIELD_OXYGEN_SATURATION.name, true)){
                return HealthDataType.HEALTH_OXYGEN_SATURATION
            }

        }

        // Reached for an unknown type name, for an unlisted or null nutrient, and for a health
        // type whose field is null or does not match. Callers only get null, and the debug log is
        // the sole record of why.
        Log.d(TAG, "Type: ${type.name} / Field: ${field?.name} is not being processed as gfit info")
        return null

    }

    /**
     * Names the Field whose value is read for each HealthDataType. For the health types it is the
     * same field that healthFitDataTypeFromGoogleFitType expects, so the two methods agree on each
     * entry. The when is an exhaustive expression over the enum, so every entry needs a branch.
     */
    fun interestedFieldFromHealthDataType(healthDataType:HealthDataType): Field {

        return when(healthDataType) {

            HealthDataType.STEP_COUNT_DELTA,
            HealthDataType.STEP_COUNT_CUMULATIVE -> Field.FIELD_STEPS
            HealthDataType.STEP_COUNT_CADENCE,
            HealthDataType.CYCLING_WHEEL_RPM,
            HealthDataType.CYCLING_PEDALING_CADENCE -> Field.FIELD_RPM

            HealthDataType.ACTIVITY_SEGMENT -> Field.FIELD_ACTIVITY
            HealthDataType.CALORIES_EXPENDED,
            HealthDataType.BASAL_METABOLIC_RATE -> Field.FIELD_CALORIES
            HealthDataType.POWER_SAMPLE -> Field.FIELD_WATTS
            HealthDataType.ACTIVITY_SAMPLES -> Field.FIELD_ACTIVITY_CONFIDENCE
            HealthDataType.HEART_RATE_BPM -> Field.FIELD_BPM
            HealthDataType.SPEED-> Field.FIELD_SPEED
            // CYCLING_PEDALING_CUMULATIVE and CYCLING_WHEEL_REVOLUTION both read
            // FIELD_REVOLUTIONS, so the field alone does not tell those two apart.
            HealthDataType.CYCLING_PEDALING_CUMULATIVE -> Field.FIELD_REVOLUTIONS
            HealthDataType.HEIGHT -> Field.FIELD_HEIGHT
            HealthDataType.WEIGHT -> Field.FIELD_WEIGHT
            HealthDataType.BODY_FAT_PERCENTAGE -> Field.FIELD_PERCENTAGE
            HealthDataType.DISTANCE_DELTA -> Field.FIELD_DISTANCE
            HealthDataType.CYCLING_WHEEL_REVOLUTION -> Field.FIELD_REVOLUTIONS

            // All nutrients share FIELD_NUTRIENTS, so this field alone does not tell which
            // nutrient is meant: HealthDataType.nutrient names its entry.
            HealthDataType.NUTRITION_SODIUM,
            HealthDataType.NUTRITION_POTASSIUM,
            HealthDataType.NUTRITION_CHOLESTEROL,
            HealthDataType.NUTRITION_IRON,
            HealthDataType.NUTRITION_CALCIUM,
            HealthDataType.NUTRITION_CALORIES,
            HealthDataType.NUTRITION_TOTAL_FAT,
            HealthDataType.NUTRITION_TRANS_FAT,
            HealthDataType.NUTRITION_UNSATURATED_FAT,
            HealthDataType.NUTRITION_TOTAL_CARBS,
            HealthDataType.NUTRITION_SUGAR,
            HealthDataType.NUTRITION_SATURATED_FAT,
            HealthDataType.NUTRITION_PROTEIN,
            HealthDataType.NUTRITION_MONOUNSATURATED_FAT,
            HealthDataType.NUTRITION_POLYUNSATURATED_FAT,
            HealthDataType.NUTRITION_DIETARY_FIBER,
            HealthDataType.NUTRITION_VITAMIN_A,
            HealthDataType.NUTRITION_VITAMIN_C -> Field.FIELD_NUTRIENTS
            HealthDataType.HYDRATION -> Field.FIELD_VOLUME
            // The health entries return HealthFields constants rather than Field constants. Both
            // are typed Field, so callers read them the same way.
            HealthDataType.HEALTH_BODY_TEMPERATURE,
            HealthDataType.HEALTH_BASAL_BODY_TEMPERATURE -> HealthFields.FIELD_BODY_TEMPERATURE
            HealthDataType.HEALTH_BLOOD_GLUCOSE_LEVEL -> HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL
            HealthDataType.HEALTH_BLOOD_PRESSURE_DIASTOLIC -> HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC
            HealthDataType.HEALTH_BLOOD_PRESSURE_SYSTOLIC -> HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC
            HealthDataType.HEALTH_MENSTRUATION -> HealthFields.FIELD_MENSTRUAL_FLOW
            HealthDataType.HEALTH_OVULATION_TEST -> HealthFields.FIELD_OVULATION_TEST_RESULT
            HealthDataType.HEALTH_OXYGEN_SATURATION -> HealthFields.FIELD_OXYGEN_SATURATION

        }
    }

    companion object {
        /**
         * Log tag used for the unmatched-type message in healthFitDataTypeFromGoogleFitType.
         */
        const val TAG = "GoogleFitUploader"
    }

}
