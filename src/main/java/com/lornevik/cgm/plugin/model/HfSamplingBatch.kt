/*
 * Converts one high-frequency sampling packet from the BLE layer into a batch of BloodSugarData
 * points and exposes it as a map. The packet's index and declared count are copied through
 * unchanged. The declared count is not checked against the number of points actually converted.
 */
package com.lornevik.cgm.plugin.model

import com.pridevan.plugin.ble.data.cgm.AHCGMSampling

/**
 * 高频采样批次数据
 */
data class HfSamplingBatch(
    val intervalSec: Int,
    val packetIndex: Int,
    val declaredCount: Int,
    val points: List<BloodSugarData>
) {
    fun toJson(): Map<String, Any> = mapOf(
        "intervalSec" to intervalSec,
        "packetIndex" to packetIndex,
        "declaredCount" to declaredCount,
        "points" to points.map { it.toJson() }
    )

    /**
     * Counts the converted points. It can be 0 while declaredCount is not.
     */
    val pointCount: Int get() = points.size

    companion object {
        fun transform(data: AHCGMSampling, mac: String, intervalSec: Int): HfSamplingBatch {
            val list = data.list
            // A null or empty list still gives a batch that carries packetIndex and the declared
            // count, just with no points.
            return if (list != null && list.isNotEmpty()) {
                HfSamplingBatch(
                    intervalSec = intervalSec,
                    packetIndex = data.packetIndex,
                    declaredCount = data.count,
                    points = list.map { BloodSugarData.transform(it, mac, intervalSec) }
                )
            } else {
                HfSamplingBatch(
                    intervalSec = intervalSec,
                    packetIndex = data.packetIndex,
                    declaredCount = data.count,
                    points = emptyList()
                )
            }
        }
    }
}
