/*
 * Holds the per-device sync state for one device, keyed by macKey, and wires the history and
 * sampling trackers to command issuance under sdkMac. The history tracker sends DC commands and
 * the sampling tracker sends DD commands for the indices it requests. The timestamps and flags
 * below are read and written by the two pipelines and by SyncStallHelper. SyncStallHelper builds
 * its stall snapshot from them and resets the trackers and the orchestrator together.
 */
package com.lornevik.cgm.plugin.sync

import com.lornevik.cgm.plugin.model.NativeDeviceInfo

/** 单设备同步会话（纯状态 + 组件 delegate）。 */
class SyncSession(
    val macKey: String,
    val sdkMac: String,
    val config: SyncConfig,
    callbacks: SyncSessionCallbacks,
) {
    val orchestrator = SessionOrchestrator()
    /**
     * Indices are forwarded unchanged and the completion lambda is empty, so the tracker gets no
     * result back from the issued command.
     */
    val history = HistorySyncState(macKey, config) { indices -> CommandIssuer.issueDc(sdkMac, indices) { } }
    val sampling = SamplingSyncState(macKey, config) { indices -> CommandIssuer.issueDd(sdkMac, indices) { } }

    /** 前台下发流水线。 */
    val pipeline = ForegroundPipeline(this, config, callbacks)

    /** 后台流水线。 */
    internal val backgroundPipeline = BackgroundPipeline(this, callbacks)

    /**
     * A value of 0 means no command is recorded; the stall resets write 0 here so the timing
     * starts again from the next issued command.
     */
    var lastHistoryCommandUtcMs: Long = 0L
    var lastSamplingCommandUtcMs: Long = 0L

    /** 周期评估上次触发时刻。 */
    var lastEvaluateUtcMs: Long = 0L

    // 最新 C5 快照中的 history/raw 大小（由 updateLatestC5 写入）
    var latestHistorySize: Int = 0
    var latestRawSize: Int = 0

    /** 后台流水线是否处于活动状态。 */
    var backgroundPipelineActive: Boolean = false

    /** 调度标记：强制下发 sampling D3 拉取。 */
    var forceSamplingPull: Boolean = false

    /** 调度标记：强制 history 追赶。 */
    var forceHistoryCatchUp: Boolean = false

    /** 下一次 C5 时跳过 history 的 onSessionStart（阶段重置时已重新启动）。 */
    var skipHistorySessionStartOnNextC5: Boolean = false

    /** 为 true 时后台不得标记 D2/D3 已发送。 */
    var transitionLock: Boolean = false
    var historyProgressUiConsumed: Boolean = false

    var freshConnectPending: Boolean = false

    var expirationSilent: Boolean = false

    var drainingForeground: Boolean = false

    var cachedC5WhileLocked: NativeDeviceInfo? = null

    /** transitionLock 期间拒绝；否则由 orchestrator 标记 history D2 已发送。 */
    fun tryMarkHistoryD2SentForBackground(): Boolean {
        // The lock is checked first, so the orchestrator's sent marker stays untouched while a
        // transition holds the lock.
        if (transitionLock) return false
        return orchestrator.tryMarkHistoryD2Sent()
    }

    fun tryMarkSamplingD3SentForBackground(): Boolean {
        if (transitionLock) return false
        return orchestrator.tryMarkSamplingD3Sent()
    }

    /** history + sampling 尚未全部完结 */
    fun phaseActive(): Boolean = !orchestrator.historyPhaseComplete ||
        (orchestrator.samplingPhaseStarted && orchestrator.historyPhaseComplete)

    /** 暂存最新 C5 快照供前台恢复消费 */
    var latestC5: LatestC5? = null

    fun updateLatestC5(info: NativeDeviceInfo) {
        // latestC5 keeps both sizes with a wall-clock stamp, and the two plain fields mirror the
        // same sizes for the stall snapshot.
        latestC5 = LatestC5(info.historySize, info.rawSize, System.currentTimeMillis())
        latestHistorySize = info.historySize
        latestRawSize = info.rawSize
    }

    /** 最近一次 D2 响应中的 history 大小。 */
    var lastD2ResponseHistorySize: Int? = null

    /**
     * The current forceSamplingPull marker is passed along, so the decision depends on that flag
     * as well as on rawSize.
     */
    fun shouldPullSampling(rawSize: Int): Boolean =
        config.shouldIssueSamplingD3(rawSize, forceSamplingPull)

    /** 开关 history/sampling 的索引响应计时器；关闭时同时取消正在进行的计时。 */
    fun setIndexTimersEnabled(enabled: Boolean) {
        history.indexResponseTimerEnabled = enabled
        sampling.indexResponseTimerEnabled = enabled
        // Turning the timers off also cancels any running countdown so a pending timeout cannot
        // fire afterwards; turning them on starts none.
        if (!enabled) {
            history.cancelIndexTimer()
            sampling.cancelIndexTimer()
        }
    }

    fun markHistoryCommandIssued() {
        // Uses wall-clock milliseconds, the same clock the stall checks compare against.
        lastHistoryCommandUtcMs = System.currentTimeMillis()
    }

    fun markSamplingCommandIssued() {
        lastSamplingCommandUtcMs = System.currentTimeMillis()
    }
}
