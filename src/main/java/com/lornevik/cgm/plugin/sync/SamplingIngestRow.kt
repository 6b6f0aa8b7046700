package com.lornevik.cgm.plugin.sync

/**
 * Example key: utc 1700, srcValue 95 gives "1700_95".
 */
data class SamplingIngestRow(
    val utc: Long,
    val srcValue: Int,
) {
    /** Null for an all-zero row. */
    fun dedupeKey(): String? =
        if (utc == 0L && srcValue == 0) null else "${utc}_$srcValue"
}
