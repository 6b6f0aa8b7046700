package com.lornevik.cgm.plugin.sync

/** Latest C5 summary. */
data class LatestC5(
    val historySize: Int,
    val rawSize: Int,
    val updatedUtc: Long,
)
