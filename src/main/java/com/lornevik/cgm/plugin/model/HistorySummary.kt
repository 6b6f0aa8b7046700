/*
 * Converts one history packet into a summary and exposes it as a map. The converted points are
 * serialized to a single JSON string with Gson. The summary also keeps the source list size, the
 * declared count and the packet index.
 */
package com.lornevik.cgm.plugin.model

import com.pridevan.plugin.ble.data.cgm.AHCGMHistory
import com.google.gson.Gson

/**
 * 历史数据摘要
 * items: JSON 序列化后的点位列表
 */
data class HistorySummary(
    val items: String,
    val itemSize: Int,
    val count: Int,
    val packetIndex: Int
) {
    fun toJson(): Map<String, Any> = mapOf(
        "items" to items,
        "itemSize" to itemSize,
        "count" to count,
        "packetIndex" to packetIndex
    )

    companion object {
        fun transform(
            data: AHCGMHistory,
            mac: String,
            intervalSec: Int = 180
        ): HistorySummary {
            // A null or empty list gives empty items and sets both itemSize and count to 0,
            // discarding data.count. Only packetIndex survives.
            return if (data.list != null && data.list.size > 0) {
                val gson = Gson()
                // Every point shares the same intervalSec, which is 180 when the caller omits it.
                val points = data.list.map { BloodSugarData.transform(it, mac, intervalSec) }
                HistorySummary(
                    items = gson.toJson(points),
                    itemSize = data.list.size,
                    count = data.count,
                    packetIndex = data.packetIndex
                )
            } else {
                HistorySummary(
                    items = "",
                    itemSize = 0,
                    count = 0,
                    packetIndex = data.packetIndex
                )
            }
        }
    }
}
