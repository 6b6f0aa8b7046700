/*
 * SyncConfig holds the tunable timeouts, retry limits, rows-per-packet sizes, debounce windows and
 * feature switches for native sync, each with a built-in default. fromMap builds an instance from
 * a loosely typed map. It takes each key only when the value has the expected type and otherwise
 * uses the same default, so a null map, a missing key or a mistyped value never throws. The two
 * instance methods turn the flags into decisions: whether a sampling D3 request is issued for a
 * raw size, and which D5-on-glucose minimum interval applies. Defaults are written both in the
 * constructor and in fromMap, so changing one means changing both.
 */
package com.lornevik.cgm.plugin.sync

/**
 * Because every property has a default, SyncConfig() yields the full default set that fromMap
 * returns for a null map; as a data class it compares by value and supports copy to override
 * single fields.
 */
data class SyncConfig(
    val nativeForegroundSyncEnabled: Boolean = false,
    val nativeBackgroundSyncEnabled: Boolean = false,
    val historyIndexResponseTimeoutMs: Long = 10_000L,
    val historyIndexMaxAttemptsPerIndex: Int = 2,
    val historyIndexMaxPerSetting: Int = 13,
    val historyUiSyncProgressTimeoutMs: Long = 5_000L,
    val syncSessionPreemptMinIntervalMs: Long = 3 * 60_000L,
    val historyRowsPerPacket: Int = 15,
    val samplingIndexResponseTimeoutMs: Long = 10_000L,
    val samplingIndexMaxAttemptsPerIndex: Int = 2,
    val samplingIndexMaxPerSetting: Int = 13,
    val samplingRowsPerPacket: Int = 12,
    val deviceInfoDebounceMs: Long = 3 * 60_000L,
    val d5OnGlucoseMinIntervalMs: Long = 10 * 60_000L,
    val d5OnGlucoseMinIntervalWhenAutoD3Ms: Long = 3 * 60_000L,
    val screenLockDebounceMs: Long = 30_000L,
    val screenLockDebounceMaxWaitMs: Long = 60_000L,
    val syncStallResetMs: Long = 90_000L,
    val deviceInfoDebounceMaxWaitMs: Long = 4 * 60_000L,
    val clearConfirmTimeoutMs: Long = 20_000L,
    val indexEnqueueCoalesceMs: Long = 300L,
    val enableAutoSamplingD3: Boolean = false,
    val enableIndependentSamplingD3: Boolean = true,
    // 独立 0D3 触发门槛：raw≥该值（>0 时）才触发 0D3
    val samplingD3TriggerRawSize: Int = 240,
    val bleHandshakeStallMs: Long = 35_000L,
    val bleLinkUpStallMs: Long = 90_000L,
) {
    fun shouldIssueSamplingD3(rawSize: Int, force: Boolean = false): Boolean {
        // A non-positive raw size returns false even when force is true.
        if (rawSize <= 0) return false
        // force skips both feature flags and the size threshold once the size is positive.
        if (force) return true
        // With defaults (auto off, independent on, threshold 240), rawSize 239 gives false and 240
        // gives true; a threshold of 0 or less disables the independent path, leaving only the
        // auto flag.
        return enableAutoSamplingD3 ||
                (enableIndependentSamplingD3 && samplingD3TriggerRawSize > 0 && rawSize >= samplingD3TriggerRawSize)
    }

    /** onGlucose D5 最小间隔：开启 auto 0D3 时使用 d5OnGlucoseMinIntervalWhenAutoD3Ms（默认 3min） */
    fun effectiveD5OnGlucoseMinIntervalMs(): Long =
        if (enableAutoSamplingD3) d5OnGlucoseMinIntervalWhenAutoD3Ms else d5OnGlucoseMinIntervalMs

    companion object {
        fun fromMap(map: Map<*, *>?): SyncConfig {
            // A null map yields the all-default instance.
            if (map == null) return SyncConfig()
            return SyncConfig(
                nativeForegroundSyncEnabled = readBoolean(map, "nativeForegroundSyncEnabled", false),
                nativeBackgroundSyncEnabled = readBoolean(map, "nativeBackgroundSyncEnabled", false),
                historyIndexResponseTimeoutMs = readLong(map, "historyIndexResponseTimeoutMs", 10_000L),
                historyIndexMaxAttemptsPerIndex = readInt(map, "historyIndexMaxAttemptsPerIndex", 2),
                historyIndexMaxPerSetting = readInt(map, "historyIndexMaxPerSetting", 13),
                historyUiSyncProgressTimeoutMs = readLong(map, "historyUiSyncProgressTimeoutMs", 5_000L),
                syncSessionPreemptMinIntervalMs = readLong(
                    map,
                    "syncSessionPreemptMinIntervalMs",
                    /* default */ 3 * 60_000L,
                ),
                historyRowsPerPacket = readInt(map, "historyRowsPerPacket", 15),
                samplingIndexResponseTimeoutMs = readLong(map, "samplingIndexResponseTimeoutMs", 10_000L),
                samplingIndexMaxAttemptsPerIndex = readInt(map, "samplingIndexMaxAttemptsPerIndex", 2),
                samplingIndexMaxPerSetting = readInt(map, "samplingIndexMaxPerSetting", 13),
                samplingRowsPerPacket = readInt(map, "samplingRowsPerPacket", 12),
                deviceInfoDebounceMs = readLong(map, "deviceInfoDebounceMs", 3 * 60_000L),
                d5OnGlucoseMinIntervalMs = readLong(map, "d5OnGlucoseMinIntervalMs", 10 * 60_000L),
                d5OnGlucoseMinIntervalWhenAutoD3Ms = readLong(
                    map,
                    "d5OnGlucoseMinIntervalWhenAutoD3Ms",
                    3 * 60_000L,
                ),
                screenLockDebounceMs = readLong(map, "screenLockDebounceMs", 30_000L),
                screenLockDebounceMaxWaitMs = readLong(map, "screenLockDebounceMaxWaitMs", 60_000L),
                syncStallResetMs = readLong(map, "syncStallResetMs", 90_000L),
                deviceInfoDebounceMaxWaitMs = readLong(map, "deviceInfoDebounceMaxWaitMs", 4 * 60_000L),
                clearConfirmTimeoutMs = readLong(map, "clearConfirmTimeoutMs", 20_000L),
                indexEnqueueCoalesceMs = readLong(map, "indexEnqueueCoalesceMs", 300L),
                enableAutoSamplingD3 = readBoolean(map, "enableAutoSamplingD3", false),
                enableIndependentSamplingD3 = readBoolean(map, "enableIndependentSamplingD3", true),
                samplingD3TriggerRawSize = readInt(map, "samplingD3TriggerRawSize", 240),
                bleHandshakeStallMs = readLong(map, "bleHandshakeStallMs", 35_000L),
                bleLinkUpStallMs = readLong(map, "bleLinkUpStallMs", 90_000L),
            )
        }

        /**
         * Any Number is accepted and narrowed with toInt, so 12.9 becomes 12; a string such as
         * "15" is not a Number and falls back to the default.
         */
        private fun readInt(map: Map<*, *>, key: String, defaultValue: Int): Int {
            return (map[key] as? Number)?.toInt() ?: defaultValue
        }

        /**
         * Integers and floating values both convert; a floating value is truncated toward zero.
         */
        private fun readLong(map: Map<*, *>, key: String, defaultValue: Long): Long {
            return (map[key] as? Number)?.toLong() ?: defaultValue
        }

        /**
         * Only a real Boolean counts; the string "true" or the number 1 falls back to the default.
         */
        private fun readBoolean(map: Map<*, *>, key: String, defaultValue: Boolean): Boolean {
            return (map[key] as? Boolean) ?: defaultValue
        }
    }
}
