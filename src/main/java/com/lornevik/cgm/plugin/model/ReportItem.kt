/*
 * Holds one report reading; toJson puts its value, timestamp, mark, temperature, type, average and
 * raw value into a map.
 */
package com.lornevik.cgm.plugin.model

data class ReportItem(
    val value: Double,
    val utc: Long,
    val mark: String,
    val temperature: Double,
    val type: Int,
    val avg: Double,
    val rawValue: Double? = 0.00,
    val glucoseDisplay: String? = null,
    val highLowAlarm: String? = null,
    val warningFlag: String? = null,
    val rangeStatus: String? = null,
    val levelText: String? = null
) {
    fun toJson(): Map<String, Any> {
        // The five text fields are left out of the map, and a null rawValue becomes 0.00 because
        // the map's values are non-null Any.
        return mapOf(
            "value" to value,
            "utc" to utc,
            "type" to type,
            "temperature" to temperature,
            "mark" to mark,
            "avg" to avg,
            "rawValue" to (rawValue ?: 0.00)
        )
    }

}
