package com.lornevik.cgm.plugin.sync

import java.util.concurrent.ConcurrentHashMap

/**
 * 按设备 MAC 缓存最近一次读到的非零电量.
 *
 * 包里的电量为 0 时改用缓存值: "包值 > 0 → 用包值; 否则查缓存".
 */
object DeviceBatteryCache {
    private val latestByMac = ConcurrentHashMap<String, Int>()

    /**
     * "aa:bb:cc" and "AABBCC" both become the key "AABBCC".
     */
    fun normalizeMac(mac: String): String = mac.replace(":", "").uppercase()

    /** 记录最新电量. bat<=0 忽略 (防 0 污染缓存). */
    fun update(mac: String, battery: Int) {
        if (battery <= 0) return
        latestByMac[normalizeMac(mac)] = battery
    }

    /**
     * 解析当前应使用的电量: 包值 > 0 优先用包, 否则用缓存的最近一次非零电量, 都没有返回 0.
     *
     * @param fromPacket 包里的电量, <= 0 视为无效
     */
    fun resolve(mac: String, fromPacket: Int): Int = when {
        // With a packet value of 0 and 57 cached, this returns 57. With nothing cached, it returns
        // 0.
        fromPacket > 0 -> fromPacket
        else -> latestByMac[normalizeMac(mac)] ?: 0
    }

    /** 清除该设备的缓存电量. */
    fun clear(mac: String) { latestByMac.remove(normalizeMac(mac)) }
}
