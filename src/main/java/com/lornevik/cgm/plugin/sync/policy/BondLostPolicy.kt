/*
 * Maps bond-loss signals to a Decision: evaluate screens the first report, skipping busy, unknown
 * or still-bonded devices, while evaluateConfirm rechecks only the busy guards and the current
 * bond state.
 */
package com.lornevik.cgm.plugin.sync.policy

object BondLostPolicy {
    sealed class Decision {
        data object ArmConfirm : Decision()
        data object StopAutoConnect : Decision()
        data object SkipFreshGrace : Decision()
        data object ClearFreshGrace : Decision()
        data class Skip(val reason: String) : Decision()
    }

    const val CONFIRM_MS = 1500L

    fun evaluate(
        bindInProgress: Boolean,
        inDeviceCaches: Boolean,
        bondCleanReconnect: Boolean,
        alreadyProtocolSuccess: Boolean,
        inFreshBondGrace: Boolean,
        stillBonded: Boolean,
        linkUpOrHandshaking: Boolean,
        bondInProgress: Boolean = false,
        unbondedProbePending: Boolean = false,
    ): Decision {
        if (bindInProgress) return Decision.Skip("bindInProgress")
        if (bondInProgress) return Decision.Skip("bondInProgress")
        if (unbondedProbePending) return Decision.Skip("unbondedProbePending")
        if (!inDeviceCaches) return Decision.Skip("notInDeviceCaches")
        if (bondCleanReconnect) return Decision.Skip("bondCleanReconnect")
        // Prior protocol success skips only while still bonded; once the bond is gone, the checks
        // continue.
        if (alreadyProtocolSuccess && stillBonded) return Decision.Skip("alreadyProtocolSuccess")
        if (inFreshBondGrace) {
            // In fresh bond grace, a missing bond clears the grace instead of stopping
            // auto-connect.
            return if (stillBonded) Decision.SkipFreshGrace else Decision.ClearFreshGrace
        }
        if (stillBonded) return Decision.Skip("stillBonded")
        // With the bond gone outside grace, a live or handshaking link arms a confirm; otherwise
        // auto-connect stops at once.
        if (linkUpOrHandshaking) return Decision.ArmConfirm
        return Decision.StopAutoConnect
    }

    fun evaluateConfirm(
        bindInProgress: Boolean,
        stillBonded: Boolean,
        bondInProgress: Boolean = false,
        unbondedProbePending: Boolean = false,
    ): Decision = when {
        bindInProgress -> Decision.Skip("bindInProgress")
        bondInProgress -> Decision.Skip("bondInProgress")
        unbondedProbePending -> Decision.Skip("unbondedProbePending")
        // A bond that is present again at confirm time counts as jitter and is skipped.
        stillBonded -> Decision.Skip("rebondedAfterJitter")
        else -> Decision.StopAutoConnect
    }
}
