/*
 * Holds a CGM device's identity, battery level and key, and turns them into either a map or a
 * BTDeviceInfo for the BLE library. When building the BTDeviceInfo, the raw mac goes through
 * formatToMacAddress to produce both the address and the broadcast id. The remaining fields, other
 * than the user number and key, are not carried into BTDeviceInfo.
 */
package com.lornevik.cgm.plugin.model

import com.pridevan.plugin.ble.data.BTDeviceInfo

/**
 * 原生 CGM 设备数据模型
 */
data class NativeBleDevice(
    val name: String,
    val mac: String,
    val firmwareVersion: String,
    val hardwareVersion: String,
    val battery: Int,
    val model: String,
    val deviceUser: Int,
    val deviceType: String,
    val secretKey: String
) {
    fun toJson(): Map<String, Any> = mapOf(
        "name" to name,
        "mac" to mac,
        "firmwareVersion" to firmwareVersion,
        "hardwareVersion" to hardwareVersion,
        "battery" to battery,
        "model" to model,
        "deviceUser" to deviceUser,
        "deviceType" to deviceType,
        "secretKey" to secretKey
    )

    fun toDevice(): BTDeviceInfo = BTDeviceInfo().apply {
        this.deviceName = this@NativeBleDevice.name
        // For example, "aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF".
        this.macAddress = formatToMacAddress(this@NativeBleDevice.mac)
        // The broadcast id is the normalized address with its colons removed, e.g. "AABBCCDDEEFF".
        // Because mac is non-null, the call never returns null here.
        this.broadcastID = formatToMacAddress(this@NativeBleDevice.mac)
            ?.replace(":", "")?.uppercase()
            ?: this@NativeBleDevice.mac.replace(":", "").uppercase()
        this.deviceUserNumber = this@NativeBleDevice.deviceUser
        this.secretKey = this@NativeBleDevice.secretKey
    }

    /**
     * Strips non-hex characters and upper-cases the result; a 12-digit result
     * is split into colon-separated byte pairs.
     */
    fun formatToMacAddress(rawAddress: String?): String? {
        if (rawAddress == null) return null
        val clean = rawAddress.replace(Regex("[^0-9A-Fa-f]"), "")
        // Any other length, including empty, comes back uppercased and without colons, e.g. "a1b2"
        // becomes "A1B2".
        if (clean.length != 12) return clean.uppercase()
        val upper = clean.uppercase()
        return buildString {
            // This visits i = 0, 2, …, 10 and writes a colon after every pair except the one at
            // 10, giving 17 characters.
            for (i in upper.indices step 2) {
                append(upper.substring(i, i + 2))
                if (i < upper.length - 2) append(":")
            }
        }
    }
}
