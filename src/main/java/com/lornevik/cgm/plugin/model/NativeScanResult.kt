/*
 * Holds one scan record for a device, with its mac, name, rssi, service, manufactureData,
 * deviceType and deviceKey. toJson turns it into a map whose seven keys match the property names.
 */
package com.lornevik.cgm.plugin.model

data class NativeScanResult(
    val mac: String,
    val name: String,
    val rssi: Int,
    val service: String,
    val manufactureData: String,
    val deviceType: Int,
    val deviceKey: String,

    ) {
    fun toJson(): Map<String, Any> {
        return mapOf(
            "mac" to mac,
            "name" to name,
            "rssi" to rssi,
            "service" to service,
            "manufactureData" to manufactureData,
            "deviceType" to deviceType,
            "deviceKey" to deviceKey
        )
    }
}
