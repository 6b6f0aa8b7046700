package com.lornevik.cgm.plugin.sync

/** 历史 batch 入库前的单条. */
data class HistoryIngestRow(val utc: Long, val srcValue: Int) {
    /** utc 与 srcValue 都为 0 时没有去重键. */
    fun dedupeKey(): String? {
        if (utc == 0L && srcValue == 0) return null
        // utc 1700 and srcValue 95 give "1700_95".
        return "${utc}_$srcValue"
    }
}
