/*
 * Classifies a response to clear command 196: other commands are ignored, a success for an
 * in-flight history or sampling clear becomes HistoryOk or SamplingOk, and anything else becomes a
 * Reject.
 */
package com.lornevik.cgm.plugin.sync.policy

object ClearConfirmPolicy {

    sealed class Decision {
        data object IgnoreWrongCmd : Decision()
        data class HistoryOk(val source: String = "confirm") : Decision()
        data class SamplingOk(val source: String = "confirm") : Decision()
        data class Reject(
            val abortHistory: Boolean,
            val abortSampling: Boolean,
            val recoverSampling: Boolean,
            val respCode: Int,
        ) : Decision()
    }

    const val CMD_CLEAR_CONFIRM = 196

    fun evaluate(
        cmd: Int,
        respCode: Int,
        historyClearInFlight: Boolean,
        samplingClearInFlight: Boolean,
    ): Decision {
        if (cmd != CMD_CLEAR_CONFIRM) return Decision.IgnoreWrongCmd
        val historySuccess =
            historyClearInFlight && respCode == 0
        // Sampling clear also accepts response code 1
        val samplingSuccess = samplingClearInFlight &&
            (respCode == 0 || respCode == 1)
        // History is checked first, so when both clears are in flight and the code is 0, only
        // HistoryOk is returned.
        return if (historySuccess) {
            Decision.HistoryOk()
        } else if (samplingSuccess) {
            Decision.SamplingOk()
        } else {
            // Reject flags mirror which clears were in flight; for example, history alone with
            // code 1 aborts only history.
            Decision.Reject(
                abortHistory = historyClearInFlight,
                abortSampling = samplingClearInFlight,
                recoverSampling = samplingClearInFlight,
                respCode = respCode,
            )
        }
    }
}
