/*
 * Remembers the latest positive sample interval per device in a concurrent map, and falls back to
 * 60 s for any device that was never updated.
 */
package com.lornevik.cgm.plugin

import java.util.concurrent.ConcurrentHashMap

/**
 * 按MAC缓存设备采样间隔（秒）；缺失时默认 60s
 */
object DeviceSampleIntervalCache {

    private const val DEFAULT_INTERVAL_SEC = 60

    private val byMac = ConcurrentHashMap<String, Int>()

    /** <=0 忽略 */
    fun update(mac: String, intervalSec: Int) {
        if (intervalSec <= 0) return
        val key = normalize(mac)
        if (key.isEmpty()) return
        byMac[key] = intervalSec
    }

    fun get(mac: String): Int {
        val key = normalize(mac)
        if (key.isEmpty()) return DEFAULT_INTERVAL_SEC
        return byMac[key] ?: DEFAULT_INTERVAL_SEC
    }

    /** 统一返回 true */
    fun needsThreeMinuteChartPhaseGate(mac: String): Boolean = true

    /**
     * Strips ':' and '-' and uppercases, so "aa:bb-cc" and "AABBCC" share one entry. A key that is
     * empty after this is never stored.
     */
    private fun normalize(mac: String): String =
        mac.replace(":", "")
            .replace("-", "")
            .uppercase()
}
