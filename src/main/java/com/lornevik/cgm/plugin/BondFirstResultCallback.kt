/*
 * Turns NativeSyncHandler.onBondFirstResult into a one-argument Boolean function. A bonding step
 * can then be handed a plain callback, while the other eight arguments stay fixed from
 * construction.
 */
package com.lornevik.cgm.plugin

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

// Captures the values for a NativeSyncHandler callback that receives a Boolean result.
class BondFirstResultCallback(
    val macKey: String,
    val bondedOk: AtomicInteger,
    val notBondedYet: CopyOnWriteArrayList<String>,
    val mac: String,
    val pending: AtomicInteger,
    val connectViaRecovering: Boolean,
    val reason: String,
    val noAdvMacs: CopyOnWriteArrayList<String>
) : Function1<Boolean, Any?> {

    /**
     * Forwards every captured value in constructor order, with the Boolean result appended last,
     * to NativeSyncHandler.onBondFirstResult.
     */
    override fun invoke(result: Boolean): Any? {
        // The AtomicIntegers and lists are passed as the same objects the constructor received, so
        // changes onBondFirstResult makes to them are seen by every other holder.
        return NativeSyncHandler.onBondFirstResult(
            macKey,
            bondedOk,
            notBondedYet,
            mac,
            pending,
            connectViaRecovering,
            reason,
            noAdvMacs,
            result
        )
    }
}
