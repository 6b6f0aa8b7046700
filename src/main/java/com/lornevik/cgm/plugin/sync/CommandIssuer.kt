/*
 * Turns each device command request into a lambda that builds an AHCGMSetting for the given MAC,
 * hands it to NativeSyncHandler.pushSetting and returns that result's state. Every public method
 * routes through CommandGate.enqueue, keyed by CommandGate.formatMacKey(sdkMac), tagged with an
 * integer command code and passed the caller's onResult. Most commands share the private push
 * helper, while issueD5 builds its QueryStatus setting itself.
 */
package com.lornevik.cgm.plugin.sync

import com.pridevan.plugin.ble.data.cgm.AHCGMCmd
import com.pridevan.plugin.ble.data.cgm.AHCGMSetting
import com.lornevik.cgm.plugin.NativeSyncHandler

object CommandIssuer {
    /**
     * In push, each code is both the enqueue tag and the argument to AHCGMCmd.getCmd that selects
     * the setting's command.
     */
    private const val CMD_D2 = 210
    private const val CMD_D3 = 211
    private const val CMD_D4 = 212
    private const val CMD_D5 = 213
    private const val CMD_DC = 220
    private const val CMD_DD = 221

    /** D5 查询的 initState 默认值. */
    private const val DEFAULT_QUERY_INIT_STATE = 2

    fun issueD2(sdkMac: String, onResult: (Boolean) -> Unit = {}) {
        push(sdkMac, CMD_D2, 0, null, onResult)
    }

    fun issueD3(sdkMac: String, onResult: (Boolean) -> Unit = {}) {
        push(sdkMac, CMD_D3, 0, null, onResult)
    }

    /**
     * An empty indices list returns before enqueueing, so onResult is not called.
     */
    fun issueDc(sdkMac: String, indices: List<Int>, onResult: (Boolean) -> Unit = {}) {
        if (indices.isEmpty()) return
        push(sdkMac, CMD_DC, 0, indices, onResult)   // dataType=0 历史
    }

    fun issueDd(sdkMac: String, indices: List<Int>, onResult: (Boolean) -> Unit = {}) {
        if (indices.isEmpty()) return
        push(sdkMac, CMD_DD, 0, indices, onResult)   // dataType=0 历史
    }

    /**
     * Clearing history and clearing sampling both send CMD_D4 and differ only in dataType, 0 here
     * and 1 below.
     */
    fun issueClearHistory(sdkMac: String, onResult: (Boolean) -> Unit = {}) {
        push(sdkMac, CMD_D4, 0, null, onResult)
    }

    fun issueClearSampling(sdkMac: String, onResult: (Boolean) -> Unit = {}) {
        push(sdkMac, CMD_D4, 1, null, onResult)
    }

    /**
     * D5 查询设备状态 (QueryStatus).
     *
     * @param initState 初始状态, 默认 [DEFAULT_QUERY_INIT_STATE]=2.
     */
    fun issueD5(
        sdkMac: String,
        initState: Int = DEFAULT_QUERY_INIT_STATE,
        onResult: (Boolean) -> Unit = {},
    ) {
        // No dataType is set here, unlike push.
        val key = CommandGate.formatMacKey(sdkMac)
        CommandGate.enqueue(key, CMD_D5, {
            val setting = AHCGMSetting(AHCGMCmd.QueryStatus)
            setting.initState = initState
            setting.deviceMac = sdkMac
            NativeSyncHandler.pushSetting(setting).state
        }, onResult)
    }

    private fun push(
        sdkMac: String,
        cmd: Int,
        dataType: Int,
        indices: List<Int>?,
        onResult: (Boolean) -> Unit,
    ) {
        val key = CommandGate.formatMacKey(sdkMac)
        CommandGate.enqueue(key, cmd, {
            val setting = AHCGMSetting(AHCGMCmd.getCmd(cmd))
            setting.dataType = dataType
            // D2, D3 and D4 pass null, so historyIndex keeps whatever default AHCGMSetting gives
            // it.
            if (!indices.isNullOrEmpty()) {
                setting.historyIndex = indices
            }
            setting.deviceMac = sdkMac
            NativeSyncHandler.pushSetting(setting).state
        }, onResult)
    }
}
