/*
 * Simulates a CGM device for each whitelisted MAC: on sync start it creates a session holding a
 * generated glucose catalogue, then posts a scripted timeline to the main looper. That timeline
 * sends connect states, two C5 device-info reports and one realtime reading, then a disconnect and
 * reconnect with a regenerated catalogue. Commands passed to interceptPushSetting are answered 120
 * ms later from two sliding windows over the catalogues: D2/DC send history packets, D3/DD send
 * sampling batches, and D4 moves a window and resets its counters. All state lives in the sessions
 * map, keyed by the colon-free uppercase MAC, and stopSession cancels the scheduled timeline.
 */
package com.lornevik.cgm.plugin

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.pridevan.plugin.ble.AHDevicePlugin
import com.pridevan.plugin.ble.data.BTConnectState
import com.pridevan.plugin.ble.data.BTDeviceInfo
import com.pridevan.plugin.ble.data.cgm.AHCGMSetting
import com.google.gson.Gson
import com.lornevik.cgm.plugin.model.BloodSugarData
import com.lornevik.cgm.plugin.model.HfSamplingBatch
import com.lornevik.cgm.plugin.model.HistorySummary
import com.lornevik.cgm.plugin.model.NativeDeviceInfo
import com.lornevik.cgm.plugin.model.NativeSetResponse
import com.lornevik.cgm.utils.SecureLog
import com.lornevik.cgm.utils.StringUtils
import java.util.Locale
import kotlin.math.ceil
import kotlin.random.Random

/**
 * Mock 设备模拟器。
 *
 * 拦截 [AHCGMSetting] 命令下发，并经 [NativeSyncHandler] 投递模拟回调：
 * - 连接状态（连接中→Gatt 已连接→连接成功；Session 2 以断连→重连开始）
 * - C5 设备信息（历史待传数、原始采样条数、运行时间等）+ 单条实时血糖
 * - D2/DC → 血糖历史分包；D3/DD → HfSampling 15s 采样
 * - D4 清理后移动待传窗口
 */
internal object NativeMockHandler {
    /**
     * Prefix for both the logcat line and the file log written by log().
     */
    private const val TAG = "NativeMock"

    /** Mock MAC 白名单（12 位大写，无冒号） */
    private val MOCK_BROADCAST_WHITELIST: Set<String> = setOf(
        "",
    )

    /**
     * Spacing of generated sampling points; it is also sent as the offset and as the batch
     * interval for sampling rows.
     */
    private const val SAMPLING_INTERVAL_SEC = 15
    /**
     * Spacing of history points; a lookback of 86400 s gives 86400/180 = 480 steps, so 481 points
     * including both ends.
     */
    private const val HISTORY_INTERVAL_SEC = 180
    /**
     * Reported as initTime in C5 and subtracted from the wall clock to get deviceStartTimeSec.
     */
    private const val INIT_TIME_SEC = 240
    /**
     * Sent as the C5 interval and as the offset of history and realtime rows.
     */
    private const val DEVICE_INTERVAL_SEC = 180
    private const val HISTORY_LOOKBACK_SEC = 86400
    /**
     * Size of the history pending window; with 481 points a fresh window starts at index 481 - 48
     * = 433.
     */
    private const val HISTORY_PENDING_CAP = 48
    /**
     * Sampling has 86400/15 + 1 = 5761 points, so a fresh window starts at index 5749 and holds at
     * most 12 points.
     */
    private const val SAMPLING_PENDING_CAP = 12
    /**
     * A window of 48 rows is split into packets of 15, 15, 15 and 3 rows.
     */
    private const val HISTORY_ROWS_PER_PACKET = 15
    /**
     * Command codes are compared with the low byte returned by resolveCmd.
     */
    private const val CMD_D2 = 0xD2
    private const val CMD_D3 = 0xD3
    private const val CMD_D4 = 0xD4
    private const val CMD_DC = 0xDC
    private const val CMD_DD = 0xDD

    /**
     * Timeline steps and command replies are posted here; only the steps added through
     * postSessionTask can be removed by cancelRunnables.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val gson = Gson()
    /**
     * A key's presence here is what makes shouldIgnoreRealDeviceData return true for that device.
     */
    private val sessions = mutableMapOf<String, MockSession>()

    /**
     * The input is normalised first, so "aa:bb:…" and "AABB…" match the same whitelist entry.
     */
    fun isMockDevice(macOrBroadcast: String): Boolean {
        val key = formatKey(macOrBroadcast)
        return key in MOCK_BROADCAST_WHITELIST
    }

    /** 存在 Mock 会话时屏蔽该设备的 Plugin 真实数据 */
    fun shouldIgnoreRealDeviceData(macOrSdkMac: String): Boolean =
        formatKey(macOrSdkMac) in sessions

    /**
     * Only cached devices with a non-blank, whitelisted MAC get a session; the cached secretKey is
     * used when present, otherwise one is derived by mockSecretKey.
     */
    fun onStartSync(restart: Boolean) {
        var any = false
        AHDevicePlugin.getInstance().deviceCaches?.forEach { device ->
            val sdkMac = resolveSdkMac(device) ?: return@forEach
            if (!isMockDevice(sdkMac)) return@forEach
            // With restart, the old session is removed and a Disconnect is sent first; without
            // restart, startSession still cancels and replaces the old session, but no Disconnect
            // is sent.
            if (restart) stopSession(sdkMac)
            startSession(sdkMac, device.secretKey ?: mockSecretKey(sdkMac))
            any = true
        }
        // The start is logged once, and only if at least one mock session was started.
        if (any) {
            log("#Mock.StartSync >> restart=$restart,whitelist=$MOCK_BROADCAST_WHITELIST")
        }
    }

    fun onStopSync() {
        // The keys are copied first because stopSession removes entries from the map while this
        // loop runs.
        sessions.keys.toList().forEach { stopSession(it) }
    }

    /**
     * 拦截 C8 下发。返回非空表示 Mock 已处理（不透传 Plugin.setDevice）。
     */
    fun interceptPushSetting(setting: AHCGMSetting): NativeSetResponse? {
        // A null return lets the caller pass the setting on to the real plugin; this happens when
        // the MAC is missing or not whitelisted.
        val sdkMac = setting.deviceMac ?: return null
        if (!isMockDevice(sdkMac)) return null
        // A whitelisted device without a session gets a failure response rather than a
        // pass-through, and this check runs before the command check.
        val session = sessions[formatKey(sdkMac)]
            ?: return NativeSetResponse(sdkMac, false, "no_mock_session")
        // A command value of 0 is passed through unchanged, even for a mock session.
        val cmd = resolveCmd(setting) ?: return null

        log("#Mock.PushSetting >> mac=${session.macKey},cmd=0x${cmd.toString(16).uppercase(Locale.ROOT)},dataType=${setting.dataType}")
        // The reply is delivered on the main looper 120 ms after the success response below has
        // already been returned to the caller.
        mainHandler.postDelayed({
            when (cmd) {
                CMD_D2 -> deliverHistoryD2(session)
                CMD_DC -> deliverHistoryDc(session, setting.historyIndex)
                CMD_D3 -> deliverSamplingD3(session)
                CMD_DD -> deliverSamplingDd(session, setting.historyIndex)
                CMD_D4 -> handleClear(session, setting.dataType)
                else -> log("#Mock.PushSetting.Skip >> cmd=0x${cmd.toString(16)}")
            }
        }, 120)
        // Success is returned before the work runs, whether or not the delayed delivery finds any
        // rows.
        return NativeSetResponse(sdkMac, true, "0")
    }

    // ────────────────── Session / Timer ──────────────────

    private fun startSession(sdkMac: String, secretKey: String) {
        val key = formatKey(sdkMac)
        // A running session for this device stops its scheduled callbacks before it is replaced.
        sessions[key]?.cancelRunnables()
        // The parseMac result is stored as displayMac and is used only for connect-state
        // callbacks; data callbacks use the key itself.
        sessions[key] = MockSession(key, StringUtils.parseMac(key), secretKey).apply {
            // The catalogue and windows must exist before pendingHistoryPoints is read for the
            // start log.
            regenerateCatalog()
        }

        val session = sessions[key]!!
        session.cancelRunnables()
        val firstPts = session.pendingHistoryPoints()
        val logFirstUtc = firstPts.firstOrNull()?.utc
        val logLastUtc = firstPts.lastOrNull()?.utc
        log(
            "#Mock.Session.Start >> mac=$key,histCatalog=${session.historyCatalog.size}," +
                "pending=${firstPts.size},utc=${logFirstUtc}..${logLastUtc}," +
                "samp=${session.samplingCatalog.size}",
        )

        // Session 1：连接 → C5（仅历史）→ 单条实时血糖 → C5（仅采样）
        postSessionTask(session, 0) {
            deliverConnectState(session, BTConnectState.Connecting)
        }
        postSessionTask(session, 400) {
            deliverConnectState(session, BTConnectState.GattConnected)
        }
        postSessionTask(session, 900) {
            deliverConnectState(session, BTConnectState.ConnectSuccess)
            deliverC5(session, C5MockScenario.HISTORY_ONLY)
        }
        // ConnectSuccess 后 800ms 推单条实时血糖
        var mockStepAt = 900L + 800
        // Steps so far run at 0, 400 and 900 ms; the realtime reading runs at 1700 ms and the
        // sampling-only C5 at 11700 ms.
        postSessionTask(session, mockStepAt) {
            deliverRealtimeBloodSugar(session)
        }

        // 再隔 [C5_SCENARIO_GAP_MS] 改为「仅 HF 采样」
        postSessionTask(session, mockStepAt + C5_SCENARIO_GAP_MS) {
            log("#Mock.Scenario.Start >> mac=${session.macKey},scenario=${C5MockScenario.SAMPLING_ONLY.tag}")
            deliverC5(session, C5MockScenario.SAMPLING_ONLY)
        }
        // Session 2：断连重连后下发历史 + 采样
        mockStepAt += 20_000
        // At 21700 ms the catalogue is rebuilt before Disconnect, so the reconnect C5 reports a
        // fresh window of 48 history rows and up to 8 raw rows.
        postSessionTask(session, mockStepAt) {
            log("#Mock.Scenario.Start >> mac=${session.macKey},scenario=${C5MockScenario.BOTH.tag},reconnect=true")
            session.regenerateCatalog()
            deliverConnectState(session, BTConnectState.Disconnect)
        }
        postSessionTask(session, mockStepAt + 400) { deliverConnectState(session, BTConnectState.Connecting) }
        postSessionTask(session, mockStepAt + 900) { deliverConnectState(session, BTConnectState.GattConnected) }
        // Reconnect steps run at 22100, 22600 and 23100 ms, and the last step reports both history
        // and sampling counts.
        postSessionTask(session, mockStepAt + 1400) {
            deliverConnectState(session, BTConnectState.ConnectSuccess)
            deliverC5(session, C5MockScenario.BOTH)
        }
    }

    /**
     * Every step is recorded so cancelRunnables can remove it; the list is emptied only by
     * cancelRunnables.
     */
    private fun postSessionTask(session: MockSession, delayMs: Long, action: () -> Unit) {
        val runnable = Runnable { action() }
        session.runnables.add(runnable)
        mainHandler.postDelayed(runnable, delayMs)
    }

    private fun stopSession(sdkMac: String) {
        val key = formatKey(sdkMac)
        // An unknown key returns silently, so no Disconnect is sent for a device that has no
        // session.
        val session = sessions.remove(key) ?: return
        session.cancelRunnables()
        // The pending steps are cancelled first and then one Disconnect is sent directly.
        deliverConnectState(session, BTConnectState.Disconnect)
        log("#Mock.Session.Stop >> mac=$key")
    }

    // ────────────────── Delivery ──────────────────

    private fun deliverConnectState(session: MockSession, state: BTConnectState) {
        log("#Mock.ConnectState >> mac=${session.macKey},state=$state")
        deliverMockConnectState(session.displayMac, state)
    }

    /**
     * Each scenario decides whether the C5 history count, the raw count, or both are non-zero.
     */
    private enum class C5MockScenario(val tag: String) {
        /** 仅历史待传，不带采样条数 */
        HISTORY_ONLY("histOnly"),

        /** 历史 + 采样（Session 2 重连后） */
        BOTH("histAndRaw"),

        /** 仅 HF 采样，不带历史待传 */
        SAMPLING_ONLY("rawOnly"),
    }

    private fun deliverC5(session: MockSession, scenario: C5MockScenario) {
        // For a fresh window the history count is 48 minus the rows already delivered by D2 or DC.
        val pendingHistoryCount = when (scenario) {
            C5MockScenario.HISTORY_ONLY,
            C5MockScenario.BOTH,
            -> session.pendingHistoryCount()
            // 仅采样：historyCount 置 0
            C5MockScenario.SAMPLING_ONLY -> 0
        }
        // The raw count is capped at 8, so a fresh sampling window of 12 is reported as 8, while
        // D3 still sends all 12.
        val pendingRawCount = when (scenario) {
            C5MockScenario.HISTORY_ONLY -> 0
            C5MockScenario.BOTH,
            C5MockScenario.SAMPLING_ONLY,
            -> minOf(8, session.pendingSamplingCount())
        }
        // Runtime is measured from the creation of the session object and is updated only here; at
        // the 900 ms step it is 0.
        session.runtimeSec = ((SystemClock.elapsedRealtime() - session.sessionStartMs) / 1000).toInt()
        val deviceInfo = NativeDeviceInfo(
            battery = 160,
            interval = DEVICE_INTERVAL_SEC,
            version = "1.0.9",
            startTime = session.deviceStartTimeSec,
            initTime = INIT_TIME_SEC,
            magnetState = 1,
            runTime = session.runtimeSec,
            historySize = pendingHistoryCount,
            secretKey = session.secretKey,
            bindState = 1,
            errorCode = 0,
            rawSize = pendingRawCount,
        )
        log(
            "#Mock.C5 >> mac=${session.macKey},scenario=${scenario.tag},hist=$pendingHistoryCount," +
                "raw=$pendingRawCount,runtime=${session.runtimeSec}",
        )
        deliverMockDeviceInfo(session.sdkMac, deviceInfo)
    }

    /** 单条实时血糖（取历史目录最新点，type=0） */
    private fun deliverRealtimeBloodSugar(session: MockSession) {
        // After regenerateCatalog the catalogue always has at least one point, because the loop
        // includes its start time.
        val pt = session.latestHistoryPoint() ?: return
        // Realtime rows use type 0, while history and sampling rows use type 1.
        val data = session.toBloodSugar(pt, DEVICE_INTERVAL_SEC, 0)
        log("#Mock.Realtime >> mac=${session.macKey},utc=${pt.utc},value=${pt.value}")
        deliverMockBloodSugar(session.sdkMac, data)
    }

    /**每次 15 条；不足则尽数，投递一次 **/
    private fun deliverHistoryD2(session: MockSession) {
        // The snapshot is the current 48-row window; rows already sent are skipped by the
        // historyBatchDelivered offset.
        val batch = session.historyPendingBatchSnapshot()
        if (batch.isEmpty()) {
            log("#Mock.D2.Empty >> mac=${session.macKey}")
            return
        }
        // The sequence number is taken before the offset check, so a call that finds no rows left
        // still advances it: with 48 rows, calls 1–4 send packets 1–4 and a fifth call uses number
        // 5 and sends nothing.
        val pkt = session.nextHistoryPacketIndex()
        val pts = batch
            .drop(session.historyBatchDelivered)
            .take(HISTORY_ROWS_PER_PACKET)
        if (pts.isEmpty()) {
            log("#Mock.D2.Empty >> mac=${session.macKey},offset=${session.historyBatchDelivered}")
            return
        }
        val data = pts.map { session.toBloodSugar(it, DEVICE_INTERVAL_SEC, 1) }
        val raw = gson.toJson(data)
        // The summary carries the row JSON, the rows in this packet, the whole window size and the
        // packet number.
        val summary = HistorySummary(raw, data.size, batch.size, pkt)
        // Advancing the offset lowers pendingHistoryCount, which the next C5 reports.
        session.historyBatchDelivered += pts.size
        log(
            "#Mock.D2 >> mac=${session.macKey},pkt=$pkt,rows=${data.size},batch=${batch.size}," +
                "delivered=${session.historyBatchDelivered}",
        )
        deliverMockHistory(session.sdkMac, summary)
    }

    /** DC：按包序号重投历史分包；无有效序号时按 D2 处理 */
    private fun deliverHistoryDc(session: MockSession, indices: List<Int>?) {
        // Null, zero or negative numbers and duplicates are removed; if none remain, the call
        // behaves exactly like D2.
        val wanted = indices?.filter { it > 0 }?.distinct() ?: emptyList()
        if (wanted.isEmpty()) {
            deliverHistoryD2(session)
            return
        }
        val batch = session.historyPendingBatchSnapshot()
        if (batch.isEmpty()) {
            log("#Mock.DC.Empty >> mac=${session.macKey}")
            return
        }
        // For 48 rows the highest packet number is ceil(48/15) = 4; numbers above it are ignored.
        val maxPkt = expectedPackets(batch.size)
        wanted.forEach { pkt ->
            if (pkt > maxPkt) return@forEach
            // Packet 4 starts at offset 45 and carries 3 rows.
            val offset = (pkt - 1) * HISTORY_ROWS_PER_PACKET
            val pts = batch.drop(offset).take(HISTORY_ROWS_PER_PACKET)
            if (pts.isEmpty()) return@forEach
            val data = pts.map { session.toBloodSugar(it, DEVICE_INTERVAL_SEC, 1) }
            val raw = gson.toJson(data)
            val summary = HistorySummary(raw, data.size, batch.size, pkt)
            // maxOf keeps the offset from moving back when an early packet is resent; resending
            // packet 4 moves it to 48. historyPacketSeq is not changed here.
            session.historyBatchDelivered = maxOf(session.historyBatchDelivered, offset + pts.size)
            log("#Mock.DC >> mac=${session.macKey},pkt=$pkt,rows=${data.size},batch=${batch.size}")
            deliverMockHistory(session.sdkMac, summary)
        }
    }

    private fun deliverSamplingD3(session: MockSession) {
        // Points start at windowStart + samplingDelivered, with at most 12 per call.
        val pts = session.pendingSamplingPoints()
        if (pts.isEmpty()) {
            log("#Mock.D3.Empty >> mac=${session.macKey}")
            return
        }
        val data = pts.map { session.toBloodSugar(it, SAMPLING_INTERVAL_SEC, 1) }
        val batch = HfSamplingBatch(SAMPLING_INTERVAL_SEC, 1, pts.size, data)
        // For a fresh window all 12 points are sent at once, so the next D3 finds nothing and logs
        // Empty.
        session.samplingDelivered += pts.size
        log("#Mock.D3 >> mac=${session.macKey},points=${data.size}")
        deliverMockSampling(session.sdkMac, batch)
    }

    /** DD：忽略序号，按 D3 继续传输 */
    private fun deliverSamplingDd(session: MockSession, indices: List<Int>?) {
        deliverSamplingD3(session)
    }

    private fun handleClear(session: MockSession, dataType: Int) {
        // dataType 0 clears history and 1 clears sampling; any other value only logs.
        when (dataType) {
            0 -> {
                // The window moves 48 positions toward older points (433 → 385, never below 0), so
                // the next D2 starts again at packet 1 with the preceding rows.
                session.advanceHistoryWindowAfterClear()
                session.resetHistoryPacketSeq()
                log(
                    "#Mock.Clear.History >> mac=${session.macKey}," +
                        "nextWindowStart=${session.historyPendingWindowStart}",
                )
            }
            1 -> {
                // The sampling window moves 12 positions back (5749 → 5737, never below 0) and its
                // delivered count restarts at 0.
                session.samplingPendingWindowStart =
                    maxOf(0, session.samplingPendingWindowStart - SAMPLING_PENDING_CAP)
                session.samplingDelivered = 0
                log(
                    "#Mock.Clear.Sampling >> mac=${session.macKey}," +
                        "nextWindowStart=${session.samplingPendingWindowStart}",
                )
            }
            else -> log("#Mock.Clear.Unknown >> dataType=$dataType")
        }
    }

    // ────────────────── Helpers ──────────────────

    private class MockSession(
        val sdkMac: String,
        val displayMac: String,
        val secretKey: String,
    ) {
        /**
         * Same value as sdkMac and used in log lines.
         */
        val macKey: String = sdkMac
        /**
         * Baseline for runtimeSec; it uses the monotonic clock, so wall-clock changes do not
         * affect it.
         */
        val sessionStartMs = SystemClock.elapsedRealtime()
        /**
         * Wall-clock seconds placed 240 s before session creation, reported as the C5 startTime.
         */
        val deviceStartTimeSec: Long = System.currentTimeMillis() / 1000L - INIT_TIME_SEC
        val runnables = mutableListOf<Runnable>()
        var runtimeSec = 0
        /** 目录池 */
        var historyCatalog: List<MockGlucosePoint> = emptyList()
        /**
         * Rebuilt by regenerateCatalog on session start and again on the Session 2 reconnect.
         */
        var samplingCatalog: List<MockGlucosePoint> = emptyList()
        /** 从 [historyCatalog] 截取待传队列（滑动窗口） */
        var historyPendingWindowStart = 0
        /**
         * Start index of the sampling window; its end is implied by the cap of 12 in
         * pendingSamplingCount.
         */
        var samplingPendingWindowStart = 0
        /** 已通过 D2 投递条数 */
        var historyBatchDelivered = 0
        /**
         * Points of the current sampling window already sent by D3 or DD.
         */
        var samplingDelivered = 0
        /**
         * Number of the last D2 packet; it restarts at 0 on history clear or regeneration.
         */
        private var historyPacketSeq = 0
        /**
         * The seed comes from the MAC key, so a new session for the same device draws the same
         * random sequence.
         */
        private val random = Random(sdkMac.hashCode())

        fun cancelRunnables() {
            // Removing a runnable that has already run is harmless; the list is then cleared so it
            // does not keep growing.
            runnables.forEach { mainHandler.removeCallbacks(it) }
            runnables.clear()
        }

        fun regenerateCatalog() {
            val nowSec = System.currentTimeMillis() / 1000L
            // The end is floored to the step, for example nowSec 1000 with a step of 180 gives
            // 900.
            val endUtc = alignUtc(nowSec, HISTORY_INTERVAL_SEC)
            val startUtc = endUtc - HISTORY_LOOKBACK_SEC

            val historyList = mutableListOf<MockGlucosePoint>()
            // The starting level is in [6.5, 8.5), and each point then moves by up to ±0.35 and is
            // clamped to 3.9–14.5.
            var value = 6.5 + random.nextDouble() * 2.0
            var utc = startUtc
            while (utc <= endUtc) {
                value = (value + random.nextDouble(-0.35, 0.35)).coerceIn(3.9, 14.5)
                historyList.add(buildPoint(utc, value))
                utc += HISTORY_INTERVAL_SEC
            }
            historyCatalog = historyList
            historyPendingWindowStart = maxOf(0, historyList.size - HISTORY_PENDING_CAP)

            val samplingEndUtc = alignUtc(nowSec, SAMPLING_INTERVAL_SEC)
            val samplingStartUtc = samplingEndUtc - HISTORY_LOOKBACK_SEC
            val samplingList = mutableListOf<MockGlucosePoint>()
            // Sampling continues from the last history value, with smaller steps of ±0.08.
            var samplingValue = historyList.lastOrNull()?.value ?: value
            utc = samplingStartUtc
            while (utc <= samplingEndUtc) {
                samplingValue = (samplingValue + random.nextDouble(-0.08, 0.08)).coerceIn(3.9, 14.5)
                samplingList.add(buildPoint(utc, samplingValue))
                utc += SAMPLING_INTERVAL_SEC
            }
            samplingCatalog = samplingList
            samplingPendingWindowStart = maxOf(0, samplingList.size - SAMPLING_PENDING_CAP)
            // All counters are reset so that both windows start undelivered and D2 numbering
            // starts again at 1.
            historyBatchDelivered = 0
            samplingDelivered = 0
            historyPacketSeq = 0
        }

        private fun buildPoint(utc: Long, value: Double): MockGlucosePoint {
            // Each point draws three random values, so the values depend on the order in which
            // points are generated.
            val srcValue = 1_090_000_000 + random.nextInt(0, 20_000_000) + (utc % 10_000).toInt()
            // ceSignal and reSignal equal a value in [0.6, 0.65), and weSignal is that value plus
            // 0.04.
            val we = 0.6 + random.nextDouble(0.0, 0.05)
            return MockGlucosePoint(
                utc = utc,
                value = value,
                srcValue = srcValue,
                temperature = 30.5 + random.nextDouble(0.0, 1.5),
                weSignal = we + 0.04,
                ceSignal = we,
                reSignal = we,
            )
        }

        private fun alignUtc(nowSec: Long, stepSec: Int): Long {
            if (stepSec <= 0) return nowSec
            // Integer division floors to a multiple of the step; a step of zero or less returns
            // the input unchanged.
            return (nowSec / stepSec.toLong()) * stepSec.toLong()
        }

        /** 本批待传全集（滑动窗口上限内） */
        fun historyPendingBatchSnapshot(): List<MockGlucosePoint> {
            // The end is clamped to the catalogue size, and a start at or beyond it gives an empty
            // list.
            val end = minOf(historyCatalog.size, historyPendingWindowStart + HISTORY_PENDING_CAP)
            if (historyPendingWindowStart >= end) return emptyList()
            return historyCatalog.subList(historyPendingWindowStart, end)
        }

        /**
         * maxOf keeps the count from going negative when the delivered offset is larger than the
         * window.
         */
        fun pendingHistoryCount(): Int =
            maxOf(0, historyPendingBatchSnapshot().size - historyBatchDelivered)

        /**
         * Counts the points from windowStart + delivered to the end of the catalogue, capped at
         * 12.
         */
        fun pendingSamplingCount(): Int =
            minOf(SAMPLING_PENDING_CAP, maxOf(0, samplingCatalog.size - samplingPendingWindowStart - samplingDelivered))

        fun pendingHistoryPoints(): List<MockGlucosePoint> =
            historyPendingBatchSnapshot()
                .drop(historyBatchDelivered)
                .take(pendingHistoryCount())

        /**
         * Called only for a history clear; it moves the start to earlier indices and leaves the
         * packet sequence to resetHistoryPacketSeq.
         */
        fun advanceHistoryWindowAfterClear() {
            historyPendingWindowStart = maxOf(0, historyPendingWindowStart - HISTORY_PENDING_CAP)
            historyBatchDelivered = 0
        }

        /**
         * For a fresh session this returns indices 5749 to 5760 inclusive.
         */
        fun pendingSamplingPoints(): List<MockGlucosePoint> {
            val start = samplingPendingWindowStart + samplingDelivered
            val end = minOf(samplingCatalog.size, start + pendingSamplingCount())
            if (start >= end) return emptyList()
            return samplingCatalog.subList(start, end)
        }

        /** 实时上报始终使用最新已生成时刻（不依赖待传窗口） */
        fun latestHistoryPoint(): MockGlucosePoint? = historyCatalog.lastOrNull()

        fun nextHistoryPacketIndex(): Int {
            // Pre-increment, so the first packet is numbered 1.
            historyPacketSeq += 1
            return historyPacketSeq
        }

        fun resetHistoryPacketSeq() {
            historyPacketSeq = 0
        }

        /**
         * sizeOfHistory, indexOfHistory and battery are always 0; the caller supplies the interval
         * and the row type.
         */
        fun toBloodSugar(pt: MockGlucosePoint, intervalSec: Int, type: Int): BloodSugarData =
            BloodSugarData(
                value = pt.value,
                utc = pt.utc,
                offset = intervalSec,
                type = type,
                srcValue = pt.srcValue,
                temperature = pt.temperature,
                sizeOfHistory = 0,
                indexOfHistory = 0,
                battery = 0,
                weSignal = pt.weSignal,
                reSignal = pt.reSignal,
                ceSignal = pt.ceSignal,
            )
    }

    /**
     * One generated reading; the same object backs both D2 and DC deliveries of that row.
     */
    private data class MockGlucosePoint(
        val utc: Long,
        val value: Double,
        val srcValue: Int,
        val temperature: Double,
        val weSignal: Double,
        val ceSignal: Double,
        val reSignal: Double,
    )

    /**
     * A missing or blank MAC gives null, and onStartSync skips that device.
     */
    private fun resolveSdkMac(device: BTDeviceInfo): String? =
        device.macAddress?.takeIf { it.isNotBlank() }?.let { formatKey(it) }

    private fun resolveCmd(setting: AHCGMSetting): Int? {
        val raw = setting.cmd
        // Only the low byte is kept, so 0x1D2 maps to 0xD2.
        return if (raw == 0) null else raw and 0xff
    }

    /**
     * 0 rows give 0 packets, 15 rows give 1 and 16 rows give 2.
     */
    private fun expectedPackets(rowCount: Int): Int =
        if (rowCount <= 0) 0 else ceil(rowCount.toDouble() / HISTORY_ROWS_PER_PACKET).toInt()

    /**
     * For example "aa:bb" becomes "AABB".
     */
    private fun formatKey(mac: String): String =
        mac.replace(":", "").uppercase(Locale.ROOT)

    /**
     * A 12-character key gives "MOCK" plus its first 8 and last 8 characters (the middle ones
     * repeat), 20 characters padded with '0' to 32.
     */
    private fun mockSecretKey(macKey: String): String =
        "MOCK${macKey.take(8)}${macKey.takeLast(8)}".padEnd(32, '0').take(32)

    private fun log(msg: String) {
        // Each message goes to both logcat and the file log.
        SecureLog.i(TAG, msg)
        NativeSyncHandler.logFile("$TAG $msg")
    }

    /** Session 1 内实时血糖与「仅采样」C5 之间的间隔 */
    private const val C5_SCENARIO_GAP_MS = 10_000L
}
