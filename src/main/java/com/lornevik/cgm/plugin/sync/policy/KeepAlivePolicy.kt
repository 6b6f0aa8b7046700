/*
 * Decides what a keep-alive attempt does, from state and timestamps the caller supplies.
 * evaluateAttempt checks blockers, then a sync without handshake, then a minimum interval since
 * the last keep-alive, then the age of a manager sync. evaluateSchedule checks only the bind, bond
 * and stop blockers.
 */
package com.lornevik.cgm.plugin.sync.policy

/**
 * 纯策略：保活（RECOVER）决定，无 Android 依赖。
 */
internal object KeepAlivePolicy {

    /**
     * Once a sync without a link is at least this old, the attempt forces a restart instead of
     * adopting that sync.
     */
    const val ZOMBIE_SYNCING_MS = 60_000L
    const val RECENT_RECOVER_MS = 4_000L
    const val AFTER_DISCONNECT_MIN_INTERVAL_MS = 5_000L
    const val AFTER_DISCONNECT_DELAY_MS = 500L

    sealed class Decision {
        data class Skip(val reason: String) : Decision()
        data class EnsureAutoConnect(val note: String) : Decision()
        data class Recover(val forceRestart: Boolean = false) : Decision()
        data object SyncingWithoutHandshake : Decision()
        data object AdoptSyncing : Decision()
    }

    fun evaluateAttempt(
        bindInProgress: Boolean,
        intentionalStop: Boolean,
        bluetoothOn: Boolean,
        hasDevices: Boolean,
        anyLinked: Boolean,
        managerSyncing: Boolean,
        lastKeepAliveAtMs: Long,
        nowMs: Long,
        syncingWithoutHandshake: Boolean = false,
        recentRecoverAgeMs: Long? = null,
        syncingWithoutLinkAgeMs: Long? = null,
        bondInProgress: Boolean = false,
    ): Decision {
        // The first true condition sets the skip reason, and an existing link ends evaluation
        // before any recovery.
        when {
            bindInProgress -> return Decision.Skip("bindInProgress")
            bondInProgress -> return Decision.Skip("bondInProgress")
            intentionalStop -> return Decision.Skip("intentionalStop")
            !bluetoothOn -> return Decision.Skip("btOff")
            !hasDevices -> return Decision.Skip("noDevices")
            anyLinked -> return Decision.EnsureAutoConnect("alreadyLinked")
        }
        if (syncingWithoutHandshake) {
            // A recover less than 4 seconds old counts as one already under way; a null age falls
            // through to SyncingWithoutHandshake.
            if (recentRecoverAgeMs != null && recentRecoverAgeMs < RECENT_RECOVER_MS) {
                return Decision.Skip("alreadySyncing")
            }
            return Decision.SyncingWithoutHandshake
        }
        // e.g. last keep-alive at 1_000 and now 4_000 are 3 seconds apart, below 5_000, so only
        // auto-connect is ensured; zero means no earlier keep-alive.
        if (lastKeepAliveAtMs > 0 && nowMs - lastKeepAliveAtMs < AFTER_DISCONNECT_MIN_INTERVAL_MS) {
            return Decision.EnsureAutoConnect("minInterval")
        }
        return if (managerSyncing) {
            if (syncingWithoutLinkAgeMs != null && syncingWithoutLinkAgeMs >= ZOMBIE_SYNCING_MS) {
                Decision.Recover(forceRestart = true)
            } else {
                Decision.AdoptSyncing
            }
        } else {
            Decision.Recover()
        }
    }

    fun evaluateSchedule(
        bindInProgress: Boolean,
        intentionalStop: Boolean,
        bondInProgress: Boolean = false,
    ): Decision {
        when {
            bindInProgress -> return Decision.Skip("bindInProgress")
            bondInProgress -> return Decision.Skip("bondInProgress")
            intentionalStop -> return Decision.Skip("intentionalStop")
        }
        return Decision.Recover()
    }
}
