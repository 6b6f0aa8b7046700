/*
 * Pure decision logic for an unbonded connection probe. After a disconnect,
 * evaluateAfterDisconnect turns the caller's bond and probe flags into a Decision. When that
 * Decision is ScheduleSecondConnect, the caller waits delayMs (400 ms by default) and then calls
 * evaluateAfterDelay to check again before connecting. Neither function keeps state, and each
 * returns the first Decision that matches in a fixed priority order.
 */
package com.lornevik.cgm.plugin.sync.policy

/**
 * 未绑定探测：断开后决定是否延时发起第二次连接、等待配对或直接重连。
 */
object UnbondedProbePolicy {

    const val SECOND_CONNECT_DELAY_MS = 400L

    /**
     * These are the outcomes the caller acts on: Skip carries a short reason tag, and
     * ScheduleSecondConnect carries the delay to wait.
     */
    sealed class Decision {
        data class ScheduleSecondConnect(
            val isFirstDisconnect: Boolean,
            val delayMs: Long = SECOND_CONNECT_DELAY_MS
        ) : Decision()

        data object ClearProbe : Decision()

        data object ClearAndReconnectAlreadyBonded : Decision()

        data object WaitExistingBond : Decision()

        data class Skip(val reason: String) : Decision()

        data object RunSecondConnect : Decision()

        data object AbortSecondConnectNowBonded : Decision()
    }

    /**
     * 在连接断开之后调用。
     *
     * @param probePending 当前地址是否仍在未绑定探测流程中
     * @param alreadySeen 是否已见过第一次断开
     * @param secondConnectAttempted 是否已发起过第二次连接
     * @param systemBonded 系统是否已绑定
     * @param bondInProgress 是否配对进行中
     * @param protocolBondConfirmed 设备是否已完成协议绑定
     * @param bindInProgress 外层绑定分支是否仍在执行
     */
    fun evaluateAfterDisconnect(
        probePending: Boolean,
        alreadySeen: Boolean,
        secondConnectAttempted: Boolean,
        systemBonded: Boolean,
        bondInProgress: Boolean,
        protocolBondConfirmed: Boolean,
        bindInProgress: Boolean
    ): Decision {
        // An active outer bind branch outranks every other flag, even a confirmed protocol bond.
        if (bindInProgress) return Decision.Skip("bindInProgress")
        // A confirmed protocol bond clears the probe even when probePending is false.
        if (protocolBondConfirmed) return Decision.ClearProbe
        if (!probePending) return Decision.Skip("notPending")
        // Example: if the probe is pending, there is no system bond, no bond in progress and no
        // second attempt yet, and alreadySeen is false, the result is
        // ScheduleSecondConnect(isFirstDisconnect = true, delayMs = 400).
        return when {
            systemBonded -> Decision.ClearAndReconnectAlreadyBonded
            bondInProgress -> Decision.WaitExistingBond
            secondConnectAttempted -> Decision.Skip("secondConnectAlreadyAttempted")
            else -> Decision.ScheduleSecondConnect(isFirstDisconnect = !alreadySeen)
        }
    }

    /**
     * [SECOND_CONNECT_DELAY_MS] 延时后调用，用于第二次连接前的最终校验。
     */
    fun evaluateAfterDelay(
        probePending: Boolean,
        systemBonded: Boolean,
        bondInProgress: Boolean,
        bindInProgress: Boolean
    ): Decision {
        // These are the same guards as after a disconnect, but without the protocol-bond check.
        if (bindInProgress) return Decision.Skip("bindInProgress")
        if (!probePending) return Decision.Skip("notPending")
        // Bond state may change during the delay, so a system bond that appears now aborts the
        // second connect instead of running it.
        return when {
            systemBonded -> Decision.AbortSecondConnectNowBonded
            bondInProgress -> Decision.WaitExistingBond
            else -> Decision.RunSecondConnect
        }
    }
}
