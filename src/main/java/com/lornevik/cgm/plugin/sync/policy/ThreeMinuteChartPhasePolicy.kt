package com.lornevik.cgm.plugin.sync.policy

/**
 * 3-minute chart phase rules for CGM samples, based on minute-aligned UTC seconds.
 */
object ThreeMinuteChartPhasePolicy {
    const val BUCKET_SECONDS = 180

    fun phase(sampleUtcSec: Long): Int {
        if (sampleUtcSec <= 0L) return -1
        // Drops seconds within the minute, so phase is 0, 60 or 120; 245 gives 240, phase 60.
        val aligned = sampleUtcSec / 60L * 60L
        return ((aligned % BUCKET_SECONDS) + BUCKET_SECONDS).toInt() % BUCKET_SECONDS
    }

    fun isSamePhase(sampleUtcSec: Long, pivotUtcSec: Long): Boolean {
        if (sampleUtcSec <= 0L || pivotUtcSec <= 0L) return false
        return phase(sampleUtcSec) == phase(pivotUtcSec)
    }

    /**
     * Whether [sampleUtcSec] is a new 3-minute phase pivot after [lastShownUtcSec]
     * (later minute + same phase).
     */
    fun shouldAccept(sampleUtcSec: Long, lastShownUtcSec: Long): Boolean {
        if (sampleUtcSec <= 0L) return false
        val candidateMinute = sampleUtcSec / 60L * 60L
        // With no sample shown yet, any positive time is accepted.
        if (lastShownUtcSec <= 0L) return true
        val lastMinute = lastShownUtcSec / 60L * 60L
        if (candidateMinute <= lastMinute) return false
        // A later minute in the same phase is at least 180 seconds after the last shown sample.
        return isSamePhase(sampleUtcSec, lastShownUtcSec)
    }
}
