/*
 * Runs one delayed bond-first retry after a cancel: it stops if the device is already
 * system-bonded, re-posts itself while a bond is pending, and otherwise restarts bond-first
 * connect.
 */
package com.lornevik.cgm.plugin

class NativeSyncHandlerScheduleBondFirstRetryAfterCancelWork internal constructor(
    private val key: String,
    private val mac: String,
    private val attempt: Int,
    private val delayMs: Long,
    private val baseReason: String,
    private val connectViaRecovering: Boolean
) : Runnable {
    override fun run() {
        // The runnable has fired, so its registration is dropped first, and only the wait branch
        // puts it back.
        NativeSyncHandler.bondFirstCancelRetryRunnables.remove(key)
        if (NativeBondHelper.isSystemBonded(mac)) {
            NativeSyncHandler.clearBondFirstCancelRetries(key)
            return
        }
        // While a bond is still pending, try again later instead of starting another one.
        if (NativeSyncHandler.bondFirstAwaiting.contains(key) || NativeBondHelper.isBondInProgress(mac)) {
            NativeSyncHandler.logFile("#Connect.BondFirst.retrySkip >> mac=$key,attempt=$attempt,note=already_bonding_reschedule")
            // It is re-registered with the same attempt and delay, so the map keeps tracking this
            // pending retry.
            NativeSyncHandler.bondFirstCancelRetryRunnables[key] = this
            NativeSyncHandler.mainHandler.postDelayed(this, delayMs)
            return
        }
        NativeSyncHandler.logFile("#Connect.BondFirst.retryAfterCancel >> mac=$key,attempt=$attempt,from=$baseReason")
        // The reason is prefixed, so a baseReason of "timeout" becomes "cancelRetry.timeout".
        NativeSyncHandler.runBondFirstThenConnect(
            "cancelRetry.$baseReason",
            listOf(mac),
            connectViaRecovering
        )
    }
}
