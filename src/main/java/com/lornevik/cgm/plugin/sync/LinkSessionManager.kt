package com.lornevik.cgm.plugin.sync

import java.util.concurrent.ConcurrentHashMap

/**
 * Link-session connection-phase state machine: one [LinkPhase] per MAC,
 * plus phase-aware stall-watchdog control (phase-entry timing, watchdog
 * arming and recover interlocks).
 */
object LinkSessionManager {
    /**
     * prev is null on the first note for a MAC; changed is false when the same phase is
     * re-delivered.
     */
    data class PhaseNote(
        val changed: Boolean,
        val prev: LinkPhase?,
        val phase: LinkPhase,
        val sinceMs: Long,
    )

    enum class StallArm(val wire: String) {
        Connecting("Connecting"),
        GattConnected("GattConnected"),
        ;

        /** The phase this stall stage watches. */
        fun toPhase(): LinkPhase = when (this) {
            Connecting -> LinkPhase.Connecting
            GattConnected -> LinkPhase.GattConnected
        }

        companion object {
            fun fromPhase(phase: LinkPhase): StallArm? = when (phase) {
                LinkPhase.Connecting -> Connecting
                LinkPhase.GattConnected -> GattConnected
                else -> null
            }
        }
    }

    sealed class WatchdogHint {
        /** No watchdog change. */
        data object None : WatchdogHint()

        /** Arms the stall stage for [from]. */
        data class Arm(val from: StallArm) : WatchdogHint()

        /** Cancels the pending stall stage. */
        data object Cancel : WatchdogHint()
    }

    sealed class StallDecision {
        /** Re-arm the stall stage for [from] instead of recovering. */
        data class Rearm(val from: StallArm) : StallDecision()

        /** Run the recovery reset. */
        data object Recover : StallDecision()

        /** Do nothing, for [reason]. */
        data class Skip(val reason: String) : StallDecision()

        /** The link has left the handshake phases; settle without recover or re-arm. */
        data class SoftDown(val nowPhase: LinkPhase) : StallDecision()
    }

    /** Current phase and phase-entry time per MAC. */
    private val phaseByMac = ConcurrentHashMap<String, LinkPhase>()
    private val sinceMsByMac = ConcurrentHashMap<String, Long>()

    /** Minimum interval between stall recovers, and the settle delay after one. */
    const val RECOVER_MIN_INTERVAL_MS = 10_000L
    const val RECOVER_SETTLE_MS = 400L

    /**
     * Volatile so stall evaluations on other threads see the latest mark.
     */
    @Volatile
    private var lastRecoverAtMs: Long = 0L

    /** Per-stage stall floors: Connecting 5s; GattConnected 10s. */
    private const val CONNECTING_STALL_FLOOR_MS = 5_000L
    private const val GATT_STALL_FLOOR_MS = 10_000L

    /** Clears every tracked phase entry and the recover-pace state. */
    fun clear() {
        phaseByMac.clear()
        sinceMsByMac.clear()
        lastRecoverAtMs = 0L
    }

    fun phaseOf(macKey: String): LinkPhase? = phaseByMac[macKey]

    fun sinceMsOf(macKey: String): Long? = sinceMsByMac[macKey]

    /**
     * Records the phase for [macKey]; empty keys are ignored. Entering a
     * fresh phase stamps its time; re-delivering the same phase preserves it.
     */
    fun notePhase(macKey: String, phase: LinkPhase, nowMs: Long): PhaseNote? {
        // Nothing is recorded for an empty key; callers get null.
        if (macKey.isEmpty()) return null
        // The two maps are written separately, so a concurrent reader may briefly see the new
        // phase with the previous entry time.
        val prev = phaseByMac.put(macKey, phase)
        val changed = prev != phase
        if (changed) sinceMsByMac[macKey] = nowMs
        // Falls back to now if the time entry is missing for an unchanged phase.
        val since = if (changed) nowMs else (sinceMsByMac[macKey] ?: nowMs)
        return PhaseNote(changed = changed, prev = prev, phase = phase, sinceMs = since)
    }

    /**
     * Exhaustive, so a new phase must choose between arming and cancelling here.
     */
    fun watchdogHintFor(phase: LinkPhase): WatchdogHint = when (phase) {
        LinkPhase.Connecting -> WatchdogHint.Arm(StallArm.Connecting)
        LinkPhase.GattConnected -> WatchdogHint.Arm(StallArm.GattConnected)
        LinkPhase.Ready, LinkPhase.Failed, LinkPhase.Idle -> WatchdogHint.Cancel
    }

    /** Per-stage stall delay: the default timeout, floored at 5s (Connecting) / 10s (GattConnected). */
    fun stallDelayMs(arm: StallArm, handshakeStallMs: Long, linkUpStallMs: Long): Long =
        when (arm) {
            // Example: handshakeStallMs 3_000 gives 5_000; 8_000 stays 8_000.
            StallArm.Connecting -> handshakeStallMs.coerceAtLeast(CONNECTING_STALL_FLOOR_MS)
            StallArm.GattConnected -> linkUpStallMs.coerceAtLeast(GATT_STALL_FLOOR_MS)
        }

    /** Stamps the time of the latest stall recover. */
    fun markRecoverAt(nowMs: Long) {
        lastRecoverAtMs = nowMs
    }

    /**
     * Pure fire-time decision for the per-stage stall watchdog; the caller
     * applies the side effects:
     *  1. bind in progress, intentional stop, uncached device or an already
     *     ready link skip;
     *  2. a Connecting stage firing after GattConnected arrived re-arms the
     *     GattConnected stage;
     *  3. a phase outside the handshake/link-up window settles softly;
     *  4. a recover stamped within [RECOVER_MIN_INTERVAL_MS] re-arms instead
     *     of stacking a second one;
     *  otherwise recover.
     */
    fun evaluateStallFire(
        armedFrom: StallArm,
        nowPhase: LinkPhase,
        bindInProgress: Boolean,
        intentionalStop: Boolean,
        isCachedDevice: Boolean,
        nowMs: Long,
    ): StallDecision {
        if (bindInProgress) return StallDecision.Skip("bindInProgress")
        if (intentionalStop) return StallDecision.Skip("intentionalStop")
        if (!isCachedDevice) return StallDecision.Skip("notCached")
        // Must precede the check below: isLinkUpOrHandshaking includes Ready, so without this a
        // ready link would recover.
        if (nowPhase == LinkPhase.Ready) return StallDecision.Skip("alreadySuccess")
        // Handshake progress re-arms the later stage before the pace check, so it never waits on
        // or triggers a recover.
        if (armedFrom == StallArm.Connecting && nowPhase == LinkPhase.GattConnected) {
            return StallDecision.Rearm(StallArm.GattConnected)
        }
        // Only Failed and Idle reach this point.
        if (!isLinkUpOrHandshaking(nowPhase)) return StallDecision.SoftDown(nowPhase)
        // Zero means no recover since clear(), so the first stall always recovers. Example:
        // recover stamped at 20_000, fire at 27_000 gives 7_000 < 10_000, so it re-arms the stage
        // for the current phase.
        if (lastRecoverAtMs > 0 && nowMs - lastRecoverAtMs < RECOVER_MIN_INTERVAL_MS) {
            val rearmArm = StallArm.fromPhase(nowPhase) ?: armedFrom
            return StallDecision.Rearm(rearmArm)
        }
        return StallDecision.Recover
    }

    /** True for Connecting, GattConnected and Ready. */
    fun isLinkUpOrHandshaking(phase: LinkPhase): Boolean =
        phase == LinkPhase.Connecting || phase == LinkPhase.GattConnected || phase == LinkPhase.Ready
}
