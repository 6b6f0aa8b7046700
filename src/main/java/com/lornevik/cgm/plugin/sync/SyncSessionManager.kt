/*
 * Coordinates per-device native sync sessions, keyed by the MAC with colons removed and
 * uppercased, and routes device callbacks (C5 device info, history and sampling batches, D2
 * responses, clear confirmations, stream ends, disconnects) to either the foreground `pipeline` or
 * the `backgroundPipeline` of a `SyncSession`. Incoming C5 info is buffered per key and evaluated
 * either at once (fresh connect, or right after a D5 request) or after a debounce posted on the
 * main-thread Handler. D5 requests are tracked with per-key flags, so a D5 that never yields a C5
 * can be detected through realtime glucose calls and recovered via `CommandGate`. App lifecycle
 * changes pause or resume the pipelines. All per-key state lives in concurrent maps and sets, most
 * of which `onDisconnect` clears.
 */
package com.lornevik.cgm.plugin.sync

import android.os.Handler
import android.os.Looper
import com.lornevik.cgm.app.ForegroundCheck
import com.lornevik.cgm.plugin.NativeDataType
import com.lornevik.cgm.plugin.NativeSyncHandler
import com.lornevik.cgm.plugin.model.HfSamplingBatch
import com.lornevik.cgm.plugin.model.HistorySummary
import com.lornevik.cgm.plugin.model.NativeDeviceInfo
import com.lornevik.cgm.plugin.sync.policy.C5DebouncePolicy
import com.lornevik.cgm.plugin.sync.policy.ClearConfirmPolicy
import com.lornevik.cgm.plugin.sync.policy.D2ResponsePolicy
import com.lornevik.cgm.plugin.sync.policy.D5OnGlucosePolicy
import com.lornevik.cgm.plugin.sync.policy.PreconnectBridgePolicy
import java.util.concurrent.ConcurrentHashMap

object SyncSessionManager : SyncSessionCallbacks {
    /**
     * Delay before a transition-locked session is unlocked from its cached or synthetic C5 if no
     * real C5 has arrived; used only by `scheduleTransitionUnlockFallback`.
     */
    private const val TRANSITION_UNLOCK_FALLBACK_MS = 300L

    /**
     * Every debounce, unlock-fallback and clear-timeout Runnable is posted here, so they run on
     * the main thread. `removeCallbacks` needs the same Runnable instance, which is why each one
     * is also kept in a per-key map.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Replaced as a whole object by `setSyncConfig`. The value current at creation time is also
     * passed to each new `SyncSession` by `sessionFor`.
     */
    @Volatile
    var config: SyncConfig = SyncConfig()

    /** foreground | background，由 `setAppLifecycle` 归一化后写入 */
    @Volatile
    private var appLifecycle: String = "foreground"

    /**
     * Keyed by `formatKey` output. Sessions are created lazily by `sessionFor` and removed by
     * `onDisconnect` or `onSessionComplete`; a later callback for the same key builds a new
     * session.
     */
    private val sessions = ConcurrentHashMap<String, SyncSession>()

    /** 连接成功（markFreshConnect / requestD5ForBind）后置位；首个 C5 消费后清除 */
    private val freshConnectMacs = ConcurrentHashMap.newKeySet<String>()

    /** 连接后首批 history 数据到达前，仍需对齐 preconnect history */
    private val preconnectAlignPendingMacs = ConcurrentHashMap.newKeySet<String>()

    /** Preconnect 窗口：实时值可作为 history row 补数 */
    private val preconnectBridgeActiveMacs = ConcurrentHashMap.newKeySet<String>()

    /**
     * Latest C5 not yet evaluated, per key. It is paired with the raw SDK MAC so later commands
     * and session creation use the SDK form. Each C5 overwrites the entry, and `flushC5Evaluation`
     * removes it.
     */
    private val pendingC5ByMac = ConcurrentHashMap<String, Pair<String, NativeDeviceInfo>>()
    /**
     * At most one pending debounce flush per key; `scheduleC5Debounce` cancels the previous one
     * before posting a new one.
     */
    private val c5DebounceRunnables = ConcurrentHashMap<String, Runnable>()
    /** 首次进入 C5 debounce 窗口的时刻；maxWait 从此算起，后续 C5 不刷新 */
    private val c5DebounceFirstPendingUtc = ConcurrentHashMap<String, Long>()
    /** D5 已发出，下一条 C5 不经 debounce 立即评估 */
    private val d5AwaitingFreshC5 = ConcurrentHashMap.newKeySet<String>()
    /**
     * Pending unlock-fallback Runnable per key, posted by `scheduleTransitionUnlockFallback` and
     * cancelled on every unlock path, on abort, completion and disconnect.
     */
    private val transitionUnlockRunnables = ConcurrentHashMap<String, Runnable>()
    /** clear 确认超时（per mac） */
    private val historyClearTimeoutRunnables = ConcurrentHashMap<String, Runnable>()
    /**
     * Sampling counterpart of `historyClearTimeoutRunnables`. The two timeouts are tracked
     * separately, so a history confirm cancels only the history timer.
     */
    private val samplingClearTimeoutRunnables = ConcurrentHashMap<String, Runnable>()

    // ── D5 stall 状态（per mac） ──────────────────────────────────

    /** D5 已发出，等待结果回调 */
    private val d5OutstandingByMac = ConcurrentHashMap<String, Boolean>()
    /**
     * Set when the D5 leaves the command queue (`onD5Dequeued`) and removed by any C5 or by the D5
     * result callback. While it is true, realtime glucose calls are counted instead of issuing
     * another D5.
     */
    private val d5AwaitingC5ByMac = ConcurrentHashMap<String, Boolean>()
    /**
     * Number of realtime glucose calls seen while awaiting a C5. `D5OnGlucosePolicy` returns the
     * new count and decides when it is high enough to trigger stall recovery; recovery and dequeue
     * reset it to 0.
     */
    private val d5C1WithoutC5CountByMac = ConcurrentHashMap<String, Int>()
    /** stall 恢复进行中，防止重复触发 */
    private val d5RecoveryInProgressByMac = ConcurrentHashMap.newKeySet<String>()
    /** 上次 realtime_glucose 触发 D5 的时间；用于节流 */
    private val lastD5OnGlucoseUtcMsByMac = ConcurrentHashMap<String, Long>()

    /**
     * Builds a fresh `SyncConfig` from the host map (parsing is done by `SyncConfig.fromMap`) and
     * logs the flags that gate routing and stall timing.
     */
    fun setSyncConfig(map: Map<*, *>?) {
        config = SyncConfig.fromMap(map)
        NativeSyncHandler.logFile(
            "#Native.SyncConfig >> fg=${config.nativeForegroundSyncEnabled}" +
                ",bg=${config.nativeBackgroundSyncEnabled}" +
                ",handshakeStallMs=${config.bleHandshakeStallMs}" +
                ",linkUpStallMs=${config.bleLinkUpStallMs}",
        )
    }

    /** 归一化宿主生命周期，并切换各会话的前/后台管线 */
    fun setAppLifecycle(state: String?) {
        // Stored before any check, so even a background report that is not a true background
        // updates `appLifecycle`. `useBackgroundPipeline` still keeps such sessions on the
        // foreground route, because it also requires `ForegroundCheck.isTrueBackground`.
        val normalized = normalizeAppLifecycle(state)
        // The previous value is captured before the overwrite so the non-background branch can
        // tell a return from background apart from a repeated foreground report.
        val previous = appLifecycle
        appLifecycle = normalized
        NativeSyncHandler.logFile(
            "#Native.Lifecycle >> $previous->$normalized,raw=${state ?: "null"}",
        )
        if (normalized == "background") {
            // The host says background but the device is not truly in the background (the
            // screen-locked case is only logged). Foreground pipelines are left running untouched.
            if (!ForegroundCheck.isTrueBackground) {
                if (ForegroundCheck.isScreenLocked) {
                    log("#Native.Lifecycle >> screenLocked,keepForegroundPipeline")
                }
                return
            }
            // True background: each foreground pipeline is paused. From here on,
            // `useBackgroundPipeline` sends C5 and batches to the background pipeline when both
            // sync flags are on.
            sessions.values.forEach { it.pipeline.onAppPaused() }
        } else if (previous == "background") {
            // Returning from background. `shouldEnterTransitionLock` returns false on every path,
            // so each session takes the `resumeForegroundAfterBackground` branch.
            sessions.values.forEach { session ->
                if (shouldEnterTransitionLock(session)) {
                    enterTransitionLock(session)
                } else {
                    resumeForegroundAfterBackground(session)
                }
            }
        } else {
            // Foreground to foreground, for example a repeated resume: only the drain flag is
            // cleared and each pipeline is told it resumed, with no C5 re-evaluation.
            sessions.values.forEach {
                it.drainingForeground = false
                it.pipeline.onAppResumed()
            }
        }
    }

    /**
     * Case-insensitive. "paused", "hidden" and "detached" map to background. Anything else,
     * including null or "resumed", maps to foreground; for example "PAUSED" gives "background" and
     * "inactive" gives "foreground".
     */
    private fun normalizeAppLifecycle(state: String?): String =
        when (state?.lowercase()) {
            "paused", "hidden", "detached" -> "background"
            else -> "foreground"
        }

    // ── 命令回调入口（按 mac 路由） ───────────────────

    fun markFreshConnect(macKey: String) {
        // A new connection starts with no D5 outstanding and no throttle baseline, so
        // `requestD5OnGlucose` sees `lastD5UtcMs` as 0 for the first glucose reading.
        clearD5StallState(macKey)
        lastD5OnGlucoseUtcMsByMac.remove(macKey)
        // The fresh flag makes the next C5 skip the debounce; the align flag waits for the first
        // history batch; the bridge flag opens the preconnect realtime-to-history window.
        freshConnectMacs.add(macKey)
        preconnectAlignPendingMacs.add(macKey)
        preconnectBridgeActiveMacs.add(macKey)
        // With an existing session, the connect-success handling runs here, so the align flag is
        // dropped at once. Without a session, the first `onHistoryData` consumes that flag
        // instead.
        sessions[macKey]?.let { session ->
            // 已有会话：重置首轮历史进度 UI 并直接按连接成功处理
            session.historyProgressUiConsumed = false
            session.pipeline.onConnectSuccess()
            preconnectAlignPendingMacs.remove(macKey)
        }
    }

    fun onDeviceInfo(sdkMac: String, info: NativeDeviceInfo) {
        // With both sync modes off, C5 is only logged: nothing is buffered, and no stall state or
        // fresh flag is touched.
        if (!config.nativeForegroundSyncEnabled && !config.nativeBackgroundSyncEnabled) {
            log(
                "#Native.C5.Skip >> mac=${formatKey(sdkMac)},reason=sync_disabled" +
                    ",hist=${info.historySize},raw=${info.rawSize}",
            )
            return
        }
        val mac = formatKey(sdkMac)
        // Any C5 answers an outstanding D5, so all stall tracking for the key is reset before
        // routing.
        clearD5StallState(mac)
        pendingC5ByMac[mac] = sdkMac to info
        // `remove` returns true only the first time, so exactly one C5 after a connect or bind is
        // treated as fresh.
        val fresh = freshConnectMacs.remove(mac)
        log(
            "#Native.C5.Received >> mac=$mac,hist=${info.historySize},raw=${info.rawSize}" +
                ",freshConnect=$fresh,lifecycle=$appLifecycle",
        )
        // Fresh-connect C5 is evaluated immediately with `freshConnect = true`, cancelling any
        // debounce queued for an earlier C5.
        if (fresh) {
            cancelC5Debounce(mac)
            log("#Native.C5.FreshConnect.Flush >> mac=$mac")
            flushC5Evaluation(mac, freshConnect = true)
        } else if (d5AwaitingFreshC5.remove(mac)) {
            cancelC5Debounce(mac)
            log("#Native.C5.D5Fresh.Flush >> mac=$mac,hist=${info.historySize},raw=${info.rawSize}")
            flushC5Evaluation(mac, freshConnect = false)
        } else {
            // All other C5 go through the debounce, and the value stored in `pendingC5ByMac` at
            // flush time is the one evaluated.
            scheduleC5Debounce(mac)
        }
    }

    /**
     * Preconnect 窗口内把实时值作为 history row 补数。
     */
    fun tryIngestRealtimeAsHistoryBridge(
        sdkMac: String,
        utc: Long,
        srcValue: Int,
        historyMarker: Boolean,
        syncEndPacket: Boolean,
    ) {
        // Without a session, every session-derived input below becomes false, and the `?: 0` in
        // the ingest expression makes `ingested` false.
        val refreshEnabled = config.nativeForegroundSyncEnabled || config.nativeBackgroundSyncEnabled
        val mac = formatKey(sdkMac)
        val session = sessions[mac]
        val orch = session?.orchestrator
        val bridgeActive = preconnectBridgeActiveMacs.contains(mac)
        val catchUpForced = session?.forceHistoryCatchUp == true
        val historyPhaseComplete = orch?.historyPhaseComplete == true
        val historyD2Sent = orch?.historyD2Sent == true

        // `PreconnectBridgePolicy` decides whether the realtime reading may count as a history
        // row. Only when it agrees is a single-row batch ingested, and the result counts as
        // ingested only if the ingest reports more than 0 accepted rows.
        val ingested = PreconnectBridgePolicy.canIngestRealtimeBridge(
            syncEnabled = refreshEnabled,
            syncEndPacket = syncEndPacket,
            historyMarker = historyMarker,
            utc = utc,
            srcValue = srcValue,
            bridgeActive = bridgeActive,
            forceHistoryCatchUp = catchUpForced,
            historyPhaseComplete = historyPhaseComplete,
            historyD2Sent = historyD2Sent,
        ) && (
            session?.history?.ingestHistoryBatch(
                listOf(HistoryIngestRow(utc, srcValue)),
                0,
            ) ?: 0
        ) > 0

        if (ingested) {
            log(
                "#Native.History.Preconnect.RealtimeBridge >> mac=$mac" +
                    ",utc=$utc,rows=${session?.history?.acceptedRowCount ?: 0}",
            )
            // Only the foreground pipeline is notified of a bridged row; with foreground sync off,
            // the row is still ingested into `session.history`.
            if (config.nativeForegroundSyncEnabled) {
                session?.pipeline?.onPreconnectBridgeIngest()
            }
        }
    }

    /**
     * Closes the preconnect window for the key, so `tryIngestRealtimeAsHistoryBridge` passes
     * `bridgeActive = false` to the policy afterwards.
     */
    fun endPreconnectBridge(macKey: String) {
        preconnectBridgeActiveMacs.remove(macKey)
    }

    /**
     * realtime_glucose → D5（节流）。
     * D5 离队后迟迟收不到 C5 时做 stall 检测与恢复。
     */
    fun requestD5OnGlucose(sdkMac: String) {
        // All inputs to the policy come from per-key state. Missing entries default to not
        // awaiting, a count of 0, not outstanding and a last-D5 time of 0.
        val macKey = formatKey(sdkMac)
        val syncEnabled = config.nativeForegroundSyncEnabled || config.nativeBackgroundSyncEnabled
        val now = System.currentTimeMillis()
        val decision = D5OnGlucosePolicy.evaluate(
            syncEnabled = syncEnabled,
            awaitingC5 = d5AwaitingC5ByMac[macKey] == true,
            c1WithoutC5CountBefore = d5C1WithoutC5CountByMac[macKey] ?: 0,
            d5Outstanding = d5OutstandingByMac[macKey] == true,
            lastD5UtcMs = lastD5OnGlucoseUtcMsByMac[macKey] ?: 0L,
            nowMs = now,
            minIntervalMs = config.effectiveD5OnGlucoseMinIntervalMs(),
        )
        when (decision) {
            // Disabled sync or a D5 already in flight: nothing is issued or counted.
            D5OnGlucosePolicy.Decision.SkipDisabled,
            D5OnGlucosePolicy.Decision.SkipOutstanding,
            -> return
            is D5OnGlucosePolicy.Decision.SkipAwaitingC5 -> {
                // The counter update from the policy is stored before any recovery.
                // `triggerD5StallRecovery` then resets it to 0 itself.
                d5C1WithoutC5CountByMac[macKey] = decision.c1Count
                log("#Native.D5.Stall.Watch >> mac=$macKey,c1Count=${decision.c1Count}")
                // Recovery runs at most once at a time per key, guarded by
                // `d5RecoveryInProgressByMac`.
                if (decision.triggerStall) {
                    triggerD5StallRecovery(sdkMac, macKey, decision.c1Count)
                }
                return
            }
            is D5OnGlucosePolicy.Decision.SkipThrottled -> {
                log(
                    "#Native.Status.Request.D5.Skip >> mac=$macKey" +
                        ",reason=realtime_glucose_throttle" +
                        ",elapsedMs=${decision.elapsedMs},minMs=${decision.minIntervalMs}" +
                        ",autoD3=${config.enableAutoSamplingD3}",
                )
                return
            }
            D5OnGlucosePolicy.Decision.Issue -> Unit
        }
        // Before issuing, the next C5 is marked to bypass the debounce, and any queued debounce
        // and its max-wait start time are dropped so that C5 is evaluated alone.
        d5AwaitingFreshC5.add(macKey)
        cancelC5Debounce(macKey)
        c5DebounceFirstPendingUtc.remove(macKey)
        log("#Native.Status.Request.D5 >> mac=$macKey,reason=realtime_glucose")
        // The throttle baseline is recorded at issue time. For example, with a 60000 ms minimum
        // interval, a reading 30000 ms later gets `SkipThrottled`.
        lastD5OnGlucoseUtcMsByMac[macKey] = now
        beginD5Request(sdkMac, macKey, "realtime_glucose")
    }

    /**
     * bind 连接后主动 D5（不经 realtime_glucose 节流）。
     * 已有未完成的 D5 时跳过。
     */
    fun requestD5ForBind(sdkMac: String) {
        val macKey = formatKey(sdkMac)
        // The fresh flag is set before the outstanding check, so even when no new D5 is sent, the
        // next C5 is still flushed at once with `freshConnect = true`.
        freshConnectMacs.add(macKey)
        cancelC5Debounce(macKey)
        c5DebounceFirstPendingUtc.remove(macKey)
        log("#Native.Status.Request.D5 >> mac=$macKey,reason=bind_connect")
        // Not throttled by time, but a D5 still outstanding for this key suppresses a second one.
        if (d5OutstandingByMac[macKey] == true) return
        beginD5Request(sdkMac, macKey, "bind_connect")
    }

    /**
     * D5 已离队：开始等待 C5，并重置无 C5 的 C1 计数。
     */
    fun onD5Dequeued(macKey: String) {
        // Starts the no-C5 watch: from here, each realtime glucose call increments the counter
        // until a C5 or the D5 result clears it.
        d5AwaitingC5ByMac[macKey] = true
        d5C1WithoutC5CountByMac[macKey] = 0
        log("#Native.D5.Dequeued >> mac=$macKey,awaitingC5=true")
    }

    private fun beginD5Request(
        sdkMac: String,
        macKey: String,
        reason: String,
        onResult: ((Boolean) -> Unit)? = null,
    ) {
        // Marked before the command is issued, so a concurrent `requestD5OnGlucose` sees
        // `SkipOutstanding`.
        d5OutstandingByMac[macKey] = true
        log("#Native.Status.Request.D5 >> mac=$macKey,reason=$reason")
        // Whatever `ok` is, the result clears all stall tracking for the key, including the
        // recovery flag, before the caller's `onResult` runs.
        CommandIssuer.issueD5(sdkMac) { ok ->
            log("#Native.Status.Request.D5 >> mac=$macKey,ok=$ok")
            clearD5StallState(macKey)
            onResult?.invoke(ok)
        }
    }

    private fun triggerD5StallRecovery(sdkMac: String, macKey: String, c1Count: Int) {
        // `add` returns false when a recovery is already running for this key, so repeated stall
        // decisions do not stack.
        if (!d5RecoveryInProgressByMac.add(macKey)) return
        d5C1WithoutC5CountByMac[macKey] = 0
        log("#Native.D5.Stall.Trigger >> mac=$macKey,c1Count=$c1Count")
        // 先重置会话与 clear 超时，再由 CommandGate 恢复后重发 D5
        prepareSessionForD5StallRecovery(macKey)
        // After `CommandGate` finishes its recovery, a new D5 is issued and the in-progress flag
        // is released so a later stall can be handled again.
        CommandGate.recoverD5Stall(macKey) {
            beginD5Request(sdkMac, macKey, "stall_recover")
            d5RecoveryInProgressByMac.remove(macKey)
        }
    }

    /**
     * Clears only the D5 stall flags. The glucose throttle timestamp and the awaiting-fresh-C5
     * flag are left as they are.
     */
    private fun clearD5StallState(macKey: String) {
        d5OutstandingByMac.remove(macKey)
        d5AwaitingC5ByMac.remove(macKey)
        d5C1WithoutC5CountByMac.remove(macKey)
        d5RecoveryInProgressByMac.remove(macKey)
    }

    /** D5 stall 恢复前：取消 clear 超时，并用 [SyncStallHelper.fullReset] 重置会话。 */
    private fun prepareSessionForD5StallRecovery(macKey: String) {
        // Clear timers are cancelled even if the session is gone, so no timeout fires into a
        // session that `fullReset` is about to reset.
        cancelAllClearTimeouts(macKey)
        val session = sessions[macKey] ?: return
        log("#Native.D5.Stall.SessionReset >> mac=$macKey")
        SyncStallHelper.fullReset(session, reason = "d5_stall_recover")
    }

    private fun scheduleC5Debounce(macKey: String) {
        // Replaces any queued flush, so a burst of C5 yields a single evaluation.
        cancelC5Debounce(macKey)
        val isLocked = ForegroundCheck.isScreenLocked
        // Delay and max wait depend on screen lock, and both are resolved by `C5DebouncePolicy`.
        val delayMs = C5DebouncePolicy.resolveDelayMs(
            isLocked,
            config.deviceInfoDebounceMs,
            config.screenLockDebounceMs,
        )
        val nowMs = System.currentTimeMillis()
        // Set only for the first C5 of a burst, so the max wait is measured from that one and
        // later C5 cannot push the flush out indefinitely.
        if (c5DebounceFirstPendingUtc[macKey] == null) {
            c5DebounceFirstPendingUtc[macKey] = nowMs
        }
        val maxWaitMs = C5DebouncePolicy.resolveMaxWaitMs(
            isLocked,
            delayMs,
            config.deviceInfoDebounceMaxWaitMs,
            config.screenLockDebounceMaxWaitMs,
        )
        val plan = C5DebouncePolicy.evaluateSchedule(
            nowMs = nowMs,
            firstPendingUtcMs = c5DebounceFirstPendingUtc[macKey],
            delayMs = delayMs,
            maxWaitMs = maxWaitMs,
        )
        // A wait of 0 means the policy wants an immediate flush, for example when the max wait
        // since the first pending C5 has run out. The policy's reason is logged if it gives one.
        if (plan.waitMs == 0L) {
            c5DebounceFirstPendingUtc.remove(macKey)
            val reason = plan.flushReason ?: "Immediate"
            log("#Native.C5.Debounce.$reason >> mac=$macKey")
            flushC5Evaluation(macKey)
            return
        }
        log("#Native.C5.Debounce.Schedule >> mac=$macKey,delayMs=${plan.waitMs}")
        // Kept in `c5DebounceRunnables` so `cancelC5Debounce` can remove this exact instance from
        // the handler.
        val runnable = Runnable { flushC5Evaluation(macKey) }
        c5DebounceRunnables[macKey] = runnable
        mainHandler.postDelayed(runnable, plan.waitMs)
    }

    private fun cancelC5Debounce(macKey: String) {
        c5DebounceRunnables.remove(macKey)?.let { mainHandler.removeCallbacks(it) }
    }

    private fun flushC5Evaluation(macKey: String, freshConnect: Boolean = false) {
        // Every flush ends the current burst, whether it came from the timer, a fresh connect or a
        // post-D5 C5.
        c5DebounceFirstPendingUtc.remove(macKey)
        cancelC5Debounce(macKey)
        // Nothing buffered, for example when an earlier flush already took the value: no
        // evaluation happens.
        var pending = pendingC5ByMac.remove(macKey) ?: run {
            log("#Native.C5.Flush.Skip >> mac=$macKey,reason=no_pending,freshConnect=$freshConnect")
            return
        }
        // 期间又到达的 C5 以最后一条为准
        while (true) {
            pending = pendingC5ByMac.remove(macKey) ?: break
        }
        val (sdkMac, latest) = pending
        log(
            "#Native.C5.Flush >> mac=$macKey,hist=${latest.historySize},raw=${latest.rawSize}" +
                ",freshConnect=$freshConnect",
        )
        // Creates the session on first use, keyed by the formatted MAC but carrying the SDK MAC
        // form.
        routeC5Evaluation(sessionFor(macKey, sdkMac), latest, freshConnect)
    }

    private fun routeC5Evaluation(session: SyncSession, info: NativeDeviceInfo, freshConnect: Boolean) {
        // The newest C5 is recorded on the session before routing, whichever pipeline ends up
        // evaluating it.
        session.updateLatestC5(info)

        // A locked session is unlocked by the first real C5, which is then evaluated by the
        // foreground pipeline.
        if (session.transitionLock) {
            log(
                "#Native.C5.Route >> mac=${session.macKey},target=transition_unlock" +
                    ",freshConnect=$freshConnect,hist=${info.historySize},raw=${info.rawSize}",
            )
            unlockTransitionAndEnterForeground(session, info, reason = "nextC5")
            return
        }

        if (useBackgroundPipeline(session)) {
            log(
                "#Native.C5.Route >> mac=${session.macKey},target=background" +
                    ",draining=${session.drainingForeground}" +
                    ",hist=${info.historySize},raw=${info.rawSize}",
            )
            // The session is marked background-active, and index timers are disabled while the
            // background pipeline owns the evaluation.
            session.backgroundPipelineActive = true
            session.setIndexTimersEnabled(false)
            session.backgroundPipeline.evaluateOnC5(info)
            return
        }

        // Foreground route: background-active is cleared and index timers are re-enabled before
        // evaluating. With foreground sync off, the C5 is dropped apart from the log.
        if (config.nativeForegroundSyncEnabled) {
            log(
                "#Native.C5.Route >> mac=${session.macKey},target=foreground" +
                    ",freshConnect=$freshConnect,hist=${info.historySize},raw=${info.rawSize}",
            )
            session.backgroundPipelineActive = false
            session.setIndexTimersEnabled(true)
            session.pipeline.evaluateOnC5(info, freshConnect)
        } else {
            log(
                "#Native.C5.Route.Skip >> mac=${session.macKey},reason=foreground_disabled" +
                    ",hist=${info.historySize},raw=${info.rawSize}",
            )
        }
    }

    fun onHistoryData(sdkMac: String, summary: HistorySummary) {
        val mac = formatKey(sdkMac)
        // History batches create the session if needed, unlike stream-end or D2 callbacks, which
        // return when no session exists.
        val session = sessionFor(mac, sdkMac)
        // The first history batch after a connect that happened before the session existed:
        // progress UI is reset and connect success is reported for the UI only.
        if (preconnectAlignPendingMacs.remove(mac)) {
            // 连接后首批 history：重置进度 UI 并通知连接成功
            session.historyProgressUiConsumed = false
            session.pipeline.onConnectSuccessForUi()
        }
        // `routeToBackgroundIngest` also keeps batches on the background side during a transition
        // lock when the background pipeline was active.
        if (routeToBackgroundIngest(session)) {
            session.backgroundPipeline.onHistoryBatch(summary)
        } else if (config.nativeForegroundSyncEnabled) {
            session.pipeline.onHistoryBatch(summary)
        }
        // Runs for every batch, whichever pipeline received it and even when foreground sync is
        // off.
        session.pipeline.tryAlignPreconnectHistory()
    }

    fun onHistoryTimeResponse(sdkMac: String, historySize: Int, samplingSize: Int) {
        if (!config.nativeForegroundSyncEnabled && !config.nativeBackgroundSyncEnabled) return
        val mac = formatKey(sdkMac)
        val session = sessions[mac] ?: return
        // Negative sizes become 0.
        val rawSize = samplingSize.coerceAtLeast(0)
        // After D2 the response size replaces `latestRawSize` even when smaller, while
        // `lastDeclaredRawSize` only rises. For example, 50 and 50 with a response of 30 become 30
        // and 50.
        if (session.orchestrator.historyD2Sent) {
            // D2 已发：直接采用响应的 rawSize；声明高水位只升不降
            session.latestRawSize = rawSize
            if (rawSize > session.orchestrator.lastDeclaredRawSize) {
                session.orchestrator.lastDeclaredRawSize = rawSize
            }
        } else if (rawSize > session.latestRawSize) {
            session.latestRawSize = rawSize
            if (rawSize > session.orchestrator.lastDeclaredRawSize) {
                session.orchestrator.lastDeclaredRawSize = rawSize
            }
        }
        val hist = historySize.coerceAtLeast(0)
        log("#Native.History.D2.Resp >> mac=$mac,hist=$historySize,raw=$samplingSize,d2Sent=${session.orchestrator.historyD2Sent}")
        // Before D2, nothing beyond these size updates happens; expected counts are not touched.
        if (!session.orchestrator.historyD2Sent) {
            if (hist > session.latestHistorySize) session.latestHistorySize = hist
            return
        }
        // D2 已发：缓存响应 hist，expected 的更新交给 D2ResponsePolicy 决定
        session.lastD2ResponseHistorySize = hist
        val d2Resp = D2ResponsePolicy.evaluateAfterD2Sent(
            hist = hist,
            sessionExpected = session.history.sessionExpectedSize,
            d2ExpectedLocked = session.history.isD2ExpectedLocked,
            bgPipelineActive = session.backgroundPipelineActive ||
                useBackgroundPipeline(session),
        )
        // `ApplyEmpty` resets the expected history via the history store and zeroes the known
        // history size.
        if (d2Resp == D2ResponsePolicy.Decision.ApplyEmpty) {
            session.history.applyEmptyD2Response()
            session.latestHistorySize = 0
        } else if (d2Resp is D2ResponsePolicy.Decision.Apply) {
            // A downward reconcile, when the policy asks for it, runs before the refresh from the
            // device value, and `latestHistorySize` takes the policy's value, which may differ
            // from `hist`.
            if (d2Resp.reconcileDown) {
                session.history.reconcileExpectedFromD2(d2Resp.hist)
            }
            session.history.refreshExpectedFromDevice(d2Resp.hist)
            session.latestHistorySize = d2Resp.setLatestHist
            // The background pipeline is told about the D2 response only when the policy requests
            // it, and it gets the clamped raw size.
            if (d2Resp.requestBgTryComplete) {
                session.backgroundPipeline.onHistoryD2Response(d2Resp.hist, rawSize)
            }
        }
    }

    fun onSamplingData(sdkMac: String, batch: HfSamplingBatch) {
        // Sampling batches create the session if needed and use the same background-ingest rule as
        // history batches.
        val session = sessionFor(formatKey(sdkMac), sdkMac)
        if (routeToBackgroundIngest(session)) {
            session.backgroundPipeline.onSamplingBatch(batch)
            return
        }
        if (config.nativeForegroundSyncEnabled) {
            session.pipeline.onSamplingBatch(batch)
        }
    }

    fun onHistoryIndexRetransmissionEnd(sdkMac: String) {
        if (!config.nativeForegroundSyncEnabled && !config.nativeBackgroundSyncEnabled) return
        val session = sessions[formatKey(sdkMac)] ?: return
        // Goes straight to the session's history store, whichever pipeline is active.
        session.history.onIndexRetransmissionEnd()
    }

    fun onHistoryStreamEnd(sdkMac: String) {
        if (!config.nativeForegroundSyncEnabled && !config.nativeBackgroundSyncEnabled) return
        val session = sessions[formatKey(sdkMac)] ?: return
        // Stream end uses `useBackgroundPipeline`, not `routeToBackgroundIngest`. During a
        // transition lock it therefore reaches the foreground pipeline.
        if (useBackgroundPipeline(session)) {
            session.backgroundPipeline.onHistoryStreamEnd()
        } else if (config.nativeForegroundSyncEnabled) {
            session.pipeline.onHistoryStreamEnd()
        }
    }

    fun onSamplingIndexRetransmissionEnd(sdkMac: String) {
        if (!config.nativeForegroundSyncEnabled && !config.nativeBackgroundSyncEnabled) return
        val session = sessions[formatKey(sdkMac)] ?: return
        // Goes straight to the session's sampling store, whichever pipeline is active.
        session.sampling.onIndexRetransmissionEnd()
    }

    fun onSamplingStreamEnd(sdkMac: String) {
        if (!config.nativeForegroundSyncEnabled && !config.nativeBackgroundSyncEnabled) return
        val session = sessions[formatKey(sdkMac)] ?: return
        if (useBackgroundPipeline(session)) {
            session.backgroundPipeline.onSamplingStreamEnd()
        } else if (config.nativeForegroundSyncEnabled) {
            session.pipeline.onSamplingStreamEnd()
        }
    }

    fun onClearConfirm(sdkMac: String, respCode: Int, cmd: Int) {
        if (!config.nativeForegroundSyncEnabled && !config.nativeBackgroundSyncEnabled) return
        val macKey = formatKey(sdkMac)
        val session = sessions[macKey] ?: return
        val orch = session.orchestrator
        log("#Native.Clear.Confirm >> mac=$macKey,respCode=$respCode,histInFlight=${orch.historyClearInFlight},sampInFlight=${orch.samplingClearInFlight}")
        // `ClearConfirmPolicy` maps the command, response code and the two in-flight flags to a
        // decision; a response for another command is ignored.
        when (val decision = ClearConfirmPolicy.evaluate(cmd, respCode, orch.historyClearInFlight, orch.samplingClearInFlight)) {
            is ClearConfirmPolicy.Decision.IgnoreWrongCmd -> Unit
            is ClearConfirmPolicy.Decision.Reject -> {
                // A rejection cancels both clear timers, whichever clear it aborts.
                cancelHistoryClearTimeout(macKey)
                cancelSamplingClearTimeout(macKey)
                if (decision.abortHistory) {
                    orch.abortHistoryClearInFlight()
                }
                if (decision.abortSampling) {
                    orch.abortSamplingClearInFlight()
                }
                if (decision.recoverSampling) {
                    // Sampling recovery after a failed clear is delegated to `SyncStallHelper`,
                    // with the response code and this manager's logger.
                    SyncStallHelper.recoverAfterSamplingClearFailure(session, decision.respCode, ::log)
                }
            }
            is ClearConfirmPolicy.Decision.HistoryOk -> {
                // Only the history timer is cancelled; a sampling clear still in flight keeps its
                // own timeout.
                cancelHistoryClearTimeout(macKey)
                if (useBackgroundPipeline(session)) {
                    session.backgroundPipeline.onHistoryClearConfirmed(decision.source)
                } else if (config.nativeForegroundSyncEnabled) {
                    session.pipeline.onHistoryClearConfirmed(decision.source)
                }
            }
            is ClearConfirmPolicy.Decision.SamplingOk -> {
                cancelSamplingClearTimeout(macKey)
                if (useBackgroundPipeline(session)) {
                    session.backgroundPipeline.onSamplingClearConfirmed(decision.source)
                } else if (config.nativeForegroundSyncEnabled) {
                    session.pipeline.onSamplingClearConfirmed(decision.source)
                }
            }
        }
    }

    // ── 路由判定 ─────────────────────────────────────────────────────

    private fun routeToBackgroundIngest(session: SyncSession): Boolean {
        // `useBackgroundPipeline` is false whenever the lock is set, so this check is the only way
        // data reaches the background pipeline during a lock.
        if (session.transitionLock && session.backgroundPipelineActive) {
            return true
        }
        return useBackgroundPipeline(session)
    }

    /**
     * Every condition must hold. Turning off foreground sync alone therefore also disables the
     * background route, and a draining, expiration-silent or locked session always stays on the
     * foreground route.
     */
    private fun useBackgroundPipeline(session: SyncSession): Boolean =
        config.nativeBackgroundSyncEnabled &&
            config.nativeForegroundSyncEnabled &&
            appLifecycle == "background" &&
            ForegroundCheck.isTrueBackground &&
            !session.drainingForeground &&
            !session.expirationSilent &&
            !session.transitionLock

    /**
     * Returns false on every path; the `phaseActive()` result is not used.
     */
    private fun shouldEnterTransitionLock(session: SyncSession): Boolean {
        if (!config.nativeBackgroundSyncEnabled || !config.nativeForegroundSyncEnabled) return false
        if (session.drainingForeground || session.expirationSilent) return false
        session.phaseActive()
        // transition lock 当前不启用
        return false
    }

    // ── 前台 resume ──────────────────────────────────────────────────

    private fun resumeForegroundAfterBackground(session: SyncSession) {
        // Resets all lock, drain and background state before resuming, so the following routing
        // goes to the foreground pipeline.
        cancelTransitionUnlockFallback(session.macKey)
        session.transitionLock = false
        session.drainingForeground = false
        session.backgroundPipelineActive = false
        session.cachedC5WhileLocked = null
        session.setIndexTimersEnabled(true)
        session.pipeline.onAppResumed()

        val macKey = session.macKey
        log("#Native.Lifecycle.ForegroundResume >> mac=$macKey,phaseActive=${session.phaseActive()}")

        // Re-evaluation happens only when the session is in an active phase and foreground sync is
        // enabled.
        if (!session.phaseActive() || !config.nativeForegroundSyncEnabled) return

        // A real buffered C5 is preferred over the synthetic one and is flushed immediately
        // instead of waiting for its debounce.
        cancelC5Debounce(macKey)
        if (pendingC5ByMac.containsKey(macKey)) {
            flushC5Evaluation(macKey, freshConnect = false)
            return
        }

        // Otherwise the last known sizes are replayed as a synthetic C5. With both at 0 there is
        // nothing to sync and no evaluation happens.
        val synthetic = ForegroundPipeline.syntheticDeviceInfo(
            historySize = session.latestHistorySize,
            rawSize = session.latestRawSize,
        )
        if (synthetic.historySize > 0 || synthetic.rawSize > 0) {
            log(
                "#Native.Lifecycle.ResumeEvaluate >> mac=$macKey,hist=${synthetic.historySize}" +
                    ",raw=${synthetic.rawSize},source=synthetic",
            )
            routeC5Evaluation(session, synthetic, freshConnect = false)
        }
    }

    // ── transition lock ──────────────────────────────────────────────

    private fun enterTransitionLock(session: SyncSession) {
        // The lock keeps incoming batches on the background pipeline, through
        // `routeToBackgroundIngest`, until unlock. The cached C5 is the snapshot the fallback will
        // use.
        session.transitionLock = true
        session.backgroundPipelineActive = true
        session.cachedC5WhileLocked = ForegroundPipeline.syntheticDeviceInfo(
            historySize = session.latestHistorySize,
            rawSize = session.latestRawSize,
        )
        session.setIndexTimersEnabled(false)
        // 解锁由 nextC5 或兜底超时触发
        session.pipeline.onAppResumed()
        log(
            "#Native.Transition.Lock >> mac=${session.macKey},hist=${session.latestHistorySize}" +
                ",raw=${session.latestRawSize}",
        )
        scheduleTransitionUnlockFallback(session)
    }

    private fun scheduleTransitionUnlockFallback(session: SyncSession) {
        cancelTransitionUnlockFallback(session.macKey)
        val macKey = session.macKey
        // The session is looked up again when the Runnable fires, so it does nothing if the
        // session was removed or already unlocked.
        val runnable = Runnable {
            val current = sessions[macKey] ?: return@Runnable
            if (!current.transitionLock) return@Runnable
            // Prefers the snapshot taken when locking; otherwise it rebuilds from the sizes
            // current at fire time.
            val info = current.cachedC5WhileLocked
                ?: ForegroundPipeline.syntheticDeviceInfo(
                    historySize = current.latestHistorySize,
                    rawSize = current.latestRawSize,
                )
            unlockTransitionAndEnterForeground(current, info, reason = "fallback300ms")
        }
        transitionUnlockRunnables[macKey] = runnable
        mainHandler.postDelayed(runnable, TRANSITION_UNLOCK_FALLBACK_MS)
    }

    private fun cancelTransitionUnlockFallback(macKey: String) {
        transitionUnlockRunnables.remove(macKey)?.let { mainHandler.removeCallbacks(it) }
    }

    private fun unlockTransitionAndEnterForeground(
        session: SyncSession,
        info: NativeDeviceInfo,
        reason: String,
    ) {
        // Already unlocked, for example when the fallback and a C5 race: the info is routed as an
        // ordinary C5 instead.
        if (!session.transitionLock) {
            routeC5Evaluation(session, info, freshConnect = false)
            return
        }
        // The unlock fully reverses `enterTransitionLock` before evaluating, so
        // `routeC5Evaluation` would now take the normal foreground route.
        cancelTransitionUnlockFallback(session.macKey)
        session.transitionLock = false
        session.backgroundPipelineActive = false
        session.drainingForeground = false
        session.cachedC5WhileLocked = null
        session.setIndexTimersEnabled(true)
        session.pipeline.onAppResumed()
        // Records `info` as the latest C5 again, which matters on the fallback path where it did
        // not come through `routeC5Evaluation`.
        session.updateLatestC5(info)
        log("#Native.Transition.Unlock >> mac=${session.macKey},reason=$reason")
        if (config.nativeForegroundSyncEnabled) {
            session.pipeline.evaluateOnC5(info, freshConnect = false)
        }
    }

    /** 合并 fallback 大小与待处理 C5，得到 handoff 用的设备信息。 */
    private fun resolveHandoffDeviceInfo(macKey: String, fallbackHist: Int, fallbackRaw: Int): NativeDeviceInfo {
        // Reads the pending C5 without removing it, so it stays available to a later flush.
        val pendingInfo = pendingC5ByMac[macKey]?.second
        val merged = SyncStallHelper.mergeHandoffDeviceInfo(fallbackHist, fallbackRaw, pendingInfo)
        // Logs only when the pending C5 is larger than the fallback on either size; the merge
        // itself is done by `SyncStallHelper`.
        if (pendingInfo != null && (pendingInfo.historySize > fallbackHist || pendingInfo.rawSize > fallbackRaw)) {
            log(
                "#Native.BG.Handoff.UsePendingC5 >> mac=$macKey,fallback=$fallbackHist/$fallbackRaw" +
                    ",pending=${pendingInfo.historySize}/${pendingInfo.rawSize}" +
                    ",merged=${merged.historySize}/${merged.rawSize}",
            )
        }
        return merged
    }

    private fun enterBackgroundPipelineAfterDrain(
        macKey: String,
        sdkMac: String,
        info: NativeDeviceInfo,
        trigger: String,
    ) {
        // Both sizes at 0 means there is nothing to hand off.
        if (info.historySize <= 0 && info.rawSize <= 0) return
        log(
            "#Native.BG.EnterAfterDrain >> mac=$macKey,trigger=$trigger" +
                ",hist=${info.historySize},raw=${info.rawSize}",
        )
        // `onSessionComplete` removed the old session before posting, so this normally creates a
        // new `SyncSession` that starts directly in background mode.
        val session = sessionFor(macKey, sdkMac)
        session.drainingForeground = false
        session.backgroundPipelineActive = true
        session.setIndexTimersEnabled(false)
        session.backgroundPipeline.evaluateOnC5(info)
    }

    // ── 过期补传 ─────────────────────────────────────────────────────

    fun startExpirationSilentSync(
        mac: String?,
        historySize: Int,
        rawSize: Int,
    ): Map<String, Any> {
        // Needs foreground sync even though the route is silent. Returns a status map rather than
        // throwing.
        if (!config.nativeForegroundSyncEnabled) {
            return mapOf(
                "state" to false,
                "msg" to "foreground_sync_disabled",
            )
        }
        if (mac.isNullOrBlank()) {
            return mapOf("state" to false, "msg" to "empty_mac")
        }
        val macKey = formatKey(mac)
        // Creates the session if needed. The given sizes go straight to the foreground pipeline.
        sessionFor(macKey, mac).pipeline.startExpirationSilent(historySize, rawSize)
        return mapOf("state" to true, "mac" to macKey)
    }

    fun abortExpirationSilentSync(mac: String?, reason: String): Boolean {
        // Returns false for a blank MAC or an unknown session; otherwise the abort is passed to
        // the foreground pipeline.
        if (mac.isNullOrBlank()) return false
        val session = sessions[formatKey(mac)] ?: return false
        session.pipeline.abortExpirationSilent(reason)
        return true
    }

    // ── clear 确认超时 ───────────────────────────────────────────────────

    fun scheduleHistoryClearTimeout(session: SyncSession) {
        val macKey = session.macKey
        cancelHistoryClearTimeout(macKey)
        // A timeout of 0 or below is raised to 1 ms, so the check still runs asynchronously.
        val deltaMs = config.clearConfirmTimeoutMs.coerceAtLeast(1)
        val runnable = Runnable { fireHistoryClearTimeout(macKey) }
        historyClearTimeoutRunnables[macKey] = runnable
        mainHandler.postDelayed(runnable, deltaMs)
    }

    fun scheduleSamplingClearTimeout(session: SyncSession) {
        val macKey = session.macKey
        cancelSamplingClearTimeout(macKey)
        val deltaMs = config.clearConfirmTimeoutMs.coerceAtLeast(1)
        val runnable = Runnable { fireSamplingClearTimeout(macKey) }
        samplingClearTimeoutRunnables[macKey] = runnable
        mainHandler.postDelayed(runnable, deltaMs)
    }

    fun cancelHistoryClearTimeout(macKey: String) {
        historyClearTimeoutRunnables.remove(macKey)?.let { mainHandler.removeCallbacks(it) }
    }

    fun cancelSamplingClearTimeout(macKey: String) {
        samplingClearTimeoutRunnables.remove(macKey)?.let { mainHandler.removeCallbacks(it) }
    }

    private fun cancelAllClearTimeouts(macKey: String) {
        cancelHistoryClearTimeout(macKey)
        cancelSamplingClearTimeout(macKey)
    }

    private fun fireHistoryClearTimeout(macKey: String) {
        // Drops its own map entry first. The in-flight check makes a late timer harmless once the
        // clear has been confirmed or aborted.
        historyClearTimeoutRunnables.remove(macKey)
        val session = sessions[macKey] ?: return
        if (!session.orchestrator.historyClearInFlight) return
        val timeoutMs = config.clearConfirmTimeoutMs
        // Routed by the current lifecycle at fire time, not by the one in force when the clear was
        // sent.
        if (useBackgroundPipeline(session)) {
            session.backgroundPipeline.onHistoryClearTimeout(timeoutMs)
        } else if (config.nativeForegroundSyncEnabled) {
            session.pipeline.onHistoryClearTimeout(timeoutMs)
        }
    }

    private fun fireSamplingClearTimeout(macKey: String) {
        samplingClearTimeoutRunnables.remove(macKey)
        val session = sessions[macKey] ?: return
        if (!session.orchestrator.samplingClearInFlight) return
        val timeoutMs = config.clearConfirmTimeoutMs
        if (useBackgroundPipeline(session)) {
            session.backgroundPipeline.onSamplingClearTimeout(timeoutMs)
        } else if (config.nativeForegroundSyncEnabled) {
            session.pipeline.onSamplingClearTimeout(timeoutMs)
        }
    }

    // ── 断连 ─────────────────────────────────────────────────────────

    fun onDisconnect(sdkMac: String, reason: String) {
        val macKey = formatKey(sdkMac)
        // Drops every per-key flag, buffered C5, throttle time and queued Runnable, and cancels
        // queued commands, before the session is removed and its pipeline is told about the
        // disconnect.
        freshConnectMacs.remove(macKey)
        preconnectAlignPendingMacs.remove(macKey)
        preconnectBridgeActiveMacs.remove(macKey)
        cancelC5Debounce(macKey)
        cancelTransitionUnlockFallback(macKey)
        cancelAllClearTimeouts(macKey)
        clearD5StallState(macKey)
        CommandGate.cancelAll(macKey)
        c5DebounceFirstPendingUtc.remove(macKey)
        pendingC5ByMac.remove(macKey)
        d5AwaitingFreshC5.remove(macKey)
        lastD5OnGlucoseUtcMsByMac.remove(macKey)
        sessions.remove(macKey)?.pipeline?.onDisconnect(reason)
    }

    // ── 诊断快照 ──────────────────────────────

    fun getSyncSessionState(mac: String?): Map<String, Any> {
        // A null MAC becomes an empty key; an unknown key reports phase "idle" with no other
        // fields.
        val macKey = formatKey(mac ?: "")
        val session = sessions[macKey]
            ?: return mapOf("mac" to macKey, "phase" to "idle")

        val orch = session.orchestrator
        // Reports "history" until `historyPhaseComplete`, then "sampling" once
        // `samplingPhaseStarted`, else "idle". For example, complete with sampling not started
        // gives "idle".
        val phase = when {
            !orch.historyPhaseComplete -> "history"
            orch.samplingPhaseStarted && !orch.historyPhaseComplete -> "history"
            orch.samplingPhaseStarted -> "sampling"
            else -> "idle"
        }
        // "foreground" unless the background route applies or the session is background-active
        // while the lifecycle is background.
        val pipeline = when {
            session.transitionLock -> "transitioning"
            !useBackgroundPipeline(session) && !(session.backgroundPipelineActive && appLifecycle == "background") -> "foreground"
            else -> "background"
        }
        val stallSuspected = SyncStallHelper.isStallSuspected(session)
        return mapOf(
            "mac" to macKey,
            "phase" to phase,
            "pipeline" to pipeline,
            "appLifecycle" to appLifecycle,
            "historyD2Sent" to orch.historyD2Sent,
            "samplingD3Sent" to orch.samplingD3Sent,
            "historyPhaseComplete" to orch.historyPhaseComplete,
            "expectedHist" to session.latestHistorySize,
            "expectedRaw" to session.latestRawSize,
            "acceptedHistRows" to session.history.acceptedRowCount,
            "acceptedSampRows" to session.sampling.acceptedRowCount,
            "suppressProgress" to session.pipeline.suppressProgress,
            "sessionGeneration" to session.history.currentSessionGeneration,
            "drainingForeground" to session.drainingForeground,
            "transitionLock" to session.transitionLock,
            "expirationSilent" to session.expirationSilent,
            "historyProgressUiConsumed" to session.historyProgressUiConsumed,
            "stallSuspected" to stallSuspected,
            "forceHistoryCatchUp" to session.forceHistoryCatchUp,
            "forceSamplingPull" to session.forceSamplingPull,
            "lastEvaluateUtcMs" to session.lastEvaluateUtcMs,
            "historyClearInFlight" to orch.historyClearInFlight,
            "samplingClearInFlight" to orch.samplingClearInFlight,
        )
    }

    // ── 宿主命令 ─────────────────────────────────────────────────────

    /**
     * 缺口补拉：重置会话并强制 history catch-up，随后发 D5，结果经 [onResult] 回传。
     */
    fun requestHistoryCatchUp(mac: String?, onResult: (Map<String, Any>) -> Unit) {
        if (!config.nativeForegroundSyncEnabled && !config.nativeBackgroundSyncEnabled) {
            onResult(mapOf("state" to false, "msg" to "sync_disabled"))
            return
        }
        if (mac.isNullOrBlank()) {
            onResult(mapOf("state" to false, "msg" to "empty_mac"))
            return
        }
        val macKey = formatKey(mac)
        // Prefers the SDK MAC from a buffered C5 and otherwise falls back to the caller's string
        // for the D5 command.
        val sdkMac = pendingC5ByMac[macKey]?.first ?: mac
        val session = sessions[macKey] ?: sessionFor(macKey, sdkMac)
        // A full reset and the forced catch-up flag prepare the session before the D5 that starts
        // the refill.
        SyncStallHelper.fullReset(session, "gap_catch_up")
        session.forceHistoryCatchUp = true
        endPreconnectBridge(macKey)
        preconnectBridgeActiveMacs.remove(macKey)
        preconnectAlignPendingMacs.remove(macKey)
        cancelC5Debounce(macKey)
        c5DebounceFirstPendingUtc.remove(macKey)
        // Drops the buffered C5 so the C5 answering this D5 is the one evaluated.
        pendingC5ByMac.remove(macKey)
        session.historyProgressUiConsumed = false
        session.backgroundPipelineActive = false
        session.drainingForeground = false
        session.transitionLock = false
        // 保留 freshConnect 标记
        log("#Native.History.CatchUp.Request >> mac=$macKey,keepFreshConnect=true")
        // Stall state is cleared so the outstanding check cannot block this D5. The awaiting flag
        // lets the answering C5 skip the debounce.
        clearD5StallState(macKey)
        d5AwaitingFreshC5.add(macKey)
        // The caller hears back only when the D5 result arrives; `state` mirrors its `ok` flag.
        beginD5Request(sdkMac, macKey, "gap_catch_up") { ok ->
            log("#Native.History.CatchUp.D5.Result >> mac=$macKey,ok=$ok")
            onResult(
                mapOf(
                    "state" to ok,
                    "mac" to macKey,
                    "msg" to if (ok) "d5_ok" else "d5_failed",
                ),
            )
        }
    }

    /**
     * 仅补拉 sampling：
     * - history phase 已完成且有 raw → 直接开始 sampling，跳过 D5
     * - 否则先发 D5
     */
    fun requestSamplingSync(mac: String?, onResult: (Map<String, Any>) -> Unit) {
        if (!config.nativeForegroundSyncEnabled && !config.nativeBackgroundSyncEnabled) {
            onResult(mapOf("state" to false, "msg" to "sync_disabled"))
            return
        }
        if (mac.isNullOrBlank()) {
            onResult(mapOf("state" to false, "msg" to "empty_mac"))
            return
        }
        val macKey = formatKey(mac)
        val sdkMac = pendingC5ByMac[macKey]?.first ?: mac
        val session = sessions[macKey] ?: sessionFor(macKey, sdkMac)

        // 置强制 sampling 标志
        session.forceSamplingPull = true
        log(
            "#Native.Sampling.Force.Request >> mac=$macKey" +
                ",histComplete=${session.orchestrator.historyPhaseComplete}" +
                ",raw=${session.latestRawSize}",
        )

        // history 已完成且有 raw → 直接在现有连接上开始 sampling，跳过 D5
        if (session.orchestrator.historyPhaseComplete && session.latestRawSize > 0) {
            session.backgroundPipelineActive = false
            session.setIndexTimersEnabled(true)
            session.pipeline.forceStartSamplingIfReady()
            onResult(mapOf("state" to true, "mac" to macKey, "msg" to "started"))
            return
        }

        // 否则先走 D5
        clearD5StallState(macKey)
        d5AwaitingFreshC5.add(macKey)
        beginD5Request(sdkMac, macKey, "force_sampling") { ok ->
            log("#Native.Sampling.Force.D5.Result >> mac=$macKey,ok=$ok")
            onResult(mapOf("state" to ok, "mac" to macKey, "msg" to if (ok) "d5_ok" else "d5_failed"))
        }
    }

    // ── SyncSessionCallbacks ─────────────────────────────────────────

    override fun log(msg: String) {
        // All logging from this manager and from sessions using it as callbacks goes to the native
        // log file.
        NativeSyncHandler.logFile(msg)
    }

    override fun onSessionProgress(session: SyncSession, received: Int, expected: Int, percent: Double) {
        // The event always reports phase "history", whichever stage the session is in.
        NativeSyncHandler.notifySyncSessionEvent(
            session.sdkMac,
            NativeDataType.SyncSessionProgress,
            mapOf("received" to received, "expected" to expected, "percent" to percent, "phase" to "history"),
        )
    }

    override fun onSessionComplete(session: SyncSession, reason: String) {
        NativeSyncHandler.notifySyncSessionEvent(
            session.sdkMac,
            NativeDataType.SyncSessionComplete,
            mapOf("reason" to reason),
        )
        val macKey = session.macKey
        val sdkMac = session.sdkMac
        // Captured before the flags are cleared and the session is removed, because the handoff
        // below needs the pre-completion values.
        val wasDraining = session.drainingForeground
        val fallbackHist = session.latestHistorySize
        val fallbackRaw = session.latestRawSize

        cancelTransitionUnlockFallback(macKey)
        session.transitionLock = false
        session.backgroundPipelineActive = false
        session.drainingForeground = false
        // Removed on completion, so the next callback for this key creates a fresh session.
        sessions.remove(macKey)

        // A handoff happens only when the completed session was draining foreground work and the
        // app is in background with both sync modes on.
        if (wasDraining && shouldOfferBackgroundHandoff()) {
            // Posted, so it runs after this callback returns and can pick up a C5 buffered in the
            // meantime.
            mainHandler.post {
                val info = resolveHandoffDeviceInfo(macKey, fallbackHist, fallbackRaw)
                if (info.historySize <= 0 && info.rawSize <= 0) return@post
                val mac = pendingC5ByMac[macKey]?.first ?: sdkMac
                enterBackgroundPipelineAfterDrain(
                    macKey = macKey,
                    sdkMac = mac,
                    info = info,
                    trigger = reason,
                )
            }
        }
    }

    /**
     * 前台 drain 完成后是否交接给后台管线：前后台同步均开启且应用处于后台。
     */
    private fun shouldOfferBackgroundHandoff(): Boolean =
        config.nativeBackgroundSyncEnabled &&
            config.nativeForegroundSyncEnabled &&
            appLifecycle == "background"

    override fun onSessionAborted(session: SyncSession, reason: String) {
        // Unlike completion, an abort keeps the session in `sessions`; only the lock and
        // background flags are cleared before the host is notified.
        cancelTransitionUnlockFallback(session.macKey)
        session.transitionLock = false
        session.backgroundPipelineActive = false
        NativeSyncHandler.notifySyncSessionEvent(
            session.sdkMac,
            NativeDataType.SyncSessionAborted,
            mapOf("reason" to reason),
        )
    }

    // ── helpers ──────────────────────────────────────────────────────

    private fun sessionFor(macKey: String, sdkMac: String): SyncSession =
        sessions.getOrPut(macKey) { SyncSession(macKey, sdkMac, config, this) }

    /**
     * "aa:bb:cc:dd:ee:ff" and "AABBCCDDEEFF" both map to the key "AABBCCDDEEFF".
     */
    private fun formatKey(mac: String): String =
        mac.replace(":", "").uppercase()
}
