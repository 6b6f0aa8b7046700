/*
 * Builds one parsed glucose reading, either from an AH SDK blood sugar record or from a synthetic
 * test generator. transform copies the SDK fields and asks DeviceBatteryCache for the battery
 * value by mac. transformTest advances counters kept in the companion object, so successive calls
 * form one growing series. toJson flattens any instance into a string-keyed map.
 */
package com.lornevik.cgm.plugin.model

import com.pridevan.plugin.ble.data.cgm.AHBloodSugarData
import com.pridevan.plugin.ble.data.po.AHSpO2
import com.lornevik.cgm.plugin.sync.DeviceBatteryCache
import kotlin.random.Random

/**
 * 解析后的血糖数据
 *
 * 包含从 AH SDK 获取的血糖数据以及解析后的时间和偏移量
 */
data class BloodSugarData(
    val value: Double,
    val utc: Long,
    val offset: Int,
    val type: Int,
    val srcValue: Int,
    val temperature: Double,
    var sizeOfHistory: Int,
    var indexOfHistory: Int,
    val battery: Int,
    val weSignal: Double,
    val reSignal: Double,
    val ceSignal: Double
) {
    /**
     * Every constructor property appears once under a key equal to its name, so a new property
     * needs a matching entry here.
     */
    fun toJson(): Map<String, Any?> = mapOf(
        "srcValue" to srcValue,
        "value" to value,
        "utc" to utc,
        "offset" to offset,
        "type" to type,
        "temperature" to temperature,
        "sizeOfHistory" to sizeOfHistory,
        "indexOfHistory" to indexOfHistory,
        "weSignal" to weSignal,
        "reSignal" to reSignal,
        "ceSignal" to ceSignal,
        "battery" to battery
    )

    companion object {

        // ====== 测试模拟数据（用于开发调试） ======
        private var offsetIndex = 0
        // Base timestamp in seconds; each generated reading's time adds 180 s per step to it.
        private var currentTime = 1766387030
        // Length of the simulated series; the call whose counter reaches it returns a zero-valued
        // record instead of a reading.
        private var testCount = 20

        /**
         * 测试用的模拟数据生成
         *
         * 生成以固定时间间隔（3分钟）的模拟血糖数据，值范围 0-15
         */
        fun transformTest(data: AHSpO2, mac: String): BloodSugarData {

            // Incremented before use and never reset, so the first call yields step 1 and the
            // count persists across calls.
            offsetIndex++

            if (offsetIndex == testCount) {

                return BloodSugarData(
                    value = 0.0,
                    utc = 0,
                    offset = 3 * 60,
                    type = 1,
                    srcValue = 0,
                    temperature = 0.0,
                    sizeOfHistory = 0,
                    indexOfHistory = 0,
                    battery = 0,
                    weSignal = 0.0,
                    reSignal = 0.0,
                    ceSignal = 0.0
                )
            }

            // Example: step 3 gives currentTime + 540.
            val time = (currentTime + offsetIndex * 3 * 60).toLong()
            val value = Random.nextDouble(0.0, 15.0)

            return BloodSugarData(
                value = value,
                utc = time,
                offset = 3 * 60,
                type = if (offsetIndex >= testCount) 0 else 1,
                srcValue = 0,
                temperature = 0.0,
                sizeOfHistory = testCount,
                indexOfHistory = offsetIndex,
                battery = 0,
                weSignal = 0.0,
                reSignal = 0.0,
                ceSignal = 0.0
            )
        }

        /**
         * 从 AH SDK 数据转换为本地数据模型
         */
        fun transform(data: AHBloodSugarData, mac: String, intervalSec: Int = 180): BloodSugarData {
            // 历史数据标记为 1，否则为 0
            val type = if (data.isHistoryMarker) 1 else 0

            return BloodSugarData(
                value = data.value,
                utc = data.utc,
                offset = if (intervalSec > 0) intervalSec else 180,
                type = type,
                srcValue = data.srcValue,
                temperature = data.temperature,
                sizeOfHistory = 0,
                indexOfHistory = 0,
                battery = DeviceBatteryCache.resolve(mac, data.battery),
                weSignal = data.weSignal,
                reSignal = data.reSignal,
                ceSignal = data.ceSignal
            )
        }
    }
}
