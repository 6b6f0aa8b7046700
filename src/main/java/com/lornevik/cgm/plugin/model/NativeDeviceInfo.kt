/*
 * Holds a snapshot of a device's status and flattens it into a string-keyed map. Instances come
 * from transform, which copies an AHCGMStatus, or from createTestInfo, which uses fixed literals.
 * toJson then puts each of the twelve properties under a key equal to its property name, so a
 * renamed property changes the map key as well.
 */
package com.lornevik.cgm.plugin.model

import com.pridevan.plugin.ble.data.cgm.AHCGMStatus

data class NativeDeviceInfo(
    val battery: Int,
    val interval: Int,
    val version: String,
    val startTime: Long,
    val initTime: Int,
    val magnetState: Int,
    val runTime: Int,
    val historySize: Int,
    val secretKey: String,
    val bindState: Int,
    val errorCode: Int,
    val rawSize: Int
) {
    companion object {
        /**
         * Copies each of the twelve status fields unchanged. Two are renamed on the way:
         * magneticState becomes magnetState and runtime becomes runTime, so the map keys follow
         * these names rather than the source ones.
         */
        fun transform(data: AHCGMStatus, mac: String, ): NativeDeviceInfo {
            return NativeDeviceInfo(
                battery = data.battery,
                interval = data.interval,
                version = data.version,
                startTime = data.startTime,
                initTime = data.initTime,
                magnetState = data.magneticState,
                runTime = data.runtime,
                historySize = data.historySize,
                secretKey =  data.secretKey,
                bindState = data.bindState,
                errorCode = data.errorCode,
                rawSize = data.rawSize,
            )
        }
        /**
         * Builds an instance from constant literals with no device involved; successive calls
         * return equal objects because data class equality compares all twelve properties.
         */
        fun createTestInfo(mac: String): NativeDeviceInfo {
                return NativeDeviceInfo(
                    battery = 100,
                    interval = 180,
                    version = "1.0.01",
                    startTime = 1765760849L,
                    initTime = 3569,
                    magnetState = 1,
                    runTime = 2709,
                    historySize = 0,
                    secretKey = "data.secretKey23232323232323232323232323",
                    bindState = 1,
                    errorCode = 3,
                    rawSize = 0
                )
        }
    }
    /**
     * Returns a read-only map with one entry per property, keyed by property name; startTime stays
     * a Long while the other numeric values are Int.
     */
    fun toJson(): Map<String, Any> {
        return mapOf(
            "battery" to battery,
            "interval" to interval,
            "version" to version,
            "startTime" to startTime,
            "initTime" to initTime,
            "magnetState" to magnetState,
            "runTime" to runTime,
            "historySize" to historySize,
            "secretKey" to secretKey,
            "bindState" to bindState,
            "errorCode" to errorCode,
            "rawSize" to rawSize,
        )
    }
}
