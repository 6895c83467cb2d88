/*
 * Holds one immutable health reading, filled in field by field through the nested Builder and
 * written out as a JSON object with c_-prefixed keys. Dates are formatted by the CortexParser
 * passed to toJson, using its Long format. The companion's toJsonArray turns a list of records
 * into a JsonArray in list order. build() checks nothing, so every field can be null. A record
 * built with no setters writes every key with a JSON null value, because Gson's addProperty stores
 * JsonNull for a null argument.
 */
package com.lorvirix.axon.managers.uploader.gfit.model

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.cortex.model.DateParseFormat
import com.lorvirix.cortex.model.contextobjects.CortexParser
import java.util.Date

/**
 * One Google Fit value of a health data type over a period, with its source and device when
 * known, as uploaded to c_health_data.
 */
class HealthRecord private constructor(
        val healthType: HealthDataType?,
        val startDate: Date?,
        val endDate: Date?,
        val data: String?,
        val sourceName: String?,
        val sourcePackage: String?,
        val deviceUid: String?,
        val deviceManufacturer: String?,
        val deviceModel: String?) {

    /**
     * Each setter returns the builder itself through apply, so calls chain. A later call
     * overwrites an earlier value, and any field never set stays null.
     */
    class Builder {
        private var healthType: HealthDataType? = null
        private var startDate: Date? = null
        private var endDate: Date? = null
        private var data: String? = null
        private var sourceName: String? = null
        private var sourcePackage: String? = null
        private var deviceUid: String? = null
        private var deviceManufacturer: String? = null
        private var deviceModel: String? = null

        fun setHealthType(type: HealthDataType) = apply { healthType = type }
        fun setStartDate(date: Date) = apply { startDate = date }
        fun setEndDate(date: Date) = apply { endDate = date }
        fun setData(value: String?) = apply { data = value }
        /**
         * The name and the package are always set together, so passing null for one clears any
         * value set for it before.
         */
        fun setSource(name: String?, packageName: String?) = apply { sourceName = name; sourcePackage = packageName }
        /**
         * The three device values are replaced together, like setSource: a null argument clears
         * that value.
         */
        fun setDevice(uid: String?, manufacturer: String?, model: String?) = apply {
            deviceUid = uid; deviceManufacturer = manufacturer; deviceModel = model
        }

        /**
         * Each call makes a new record from the builder's current values, so one builder can
         * produce several records.
         */
        fun build() = HealthRecord(healthType, startDate, endDate, data, sourceName, sourcePackage,
                deviceUid, deviceManufacturer, deviceModel)
    }

    /**
     * healthType is written through toString(). A null date skips the parser and is written as
     * JSON null instead of a formatted string.
     */
    fun toJson(cortexParser: CortexParser) = JsonObject().apply {
        addProperty("c_type", healthType?.toString())
        addProperty("c_start_date", startDate?.let { cortexParser.stringFromDate(it, DateParseFormat.Long) })
        addProperty("c_end_date", endDate?.let { cortexParser.stringFromDate(it, DateParseFormat.Long) })
        addProperty("c_value", data)
        addProperty("c_source_name", sourceName)
        addProperty("c_source_package", sourcePackage)
        addProperty("c_device_uid", deviceUid)
        addProperty("c_device_manufacturer", deviceManufacturer)
        addProperty("c_device_model", deviceModel)
    }

    companion object {
        /**
         * An empty list gives an empty array, not null.
         */
        fun toJsonArray(cortexParser: CortexParser, records: List<HealthRecord>) =
                JsonArray().apply { records.forEach { add(it.toJson(cortexParser)) } }
    }
}
