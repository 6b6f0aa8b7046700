/*
 * Coordinates Android system pairing for BLE devices, keyed by normalized MAC. prepareBond can
 * remove an existing bond and then start an LE createBond in a background task. It keeps one
 * PendingBond per address, which collects the callback of every caller. That entry is finished
 * once by the background task, by bond-state broadcasts passed into onBondStateChanged, by a 400
 * ms poll, by a timeout or by cancel. Timer and retry runnables run on the main looper, while
 * bond-removal waits block the background thread. Completion removes the entry, stops its
 * runnables and hands one boolean to all collected callbacks through runMainThread.
 */
package com.lornevik.cgm.plugin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.lornevik.cgm.utils.StringUtils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * 系统配对/解绑辅助；[prepareBond] 中阻塞的解绑/配对流程经 [runBackground] 执行。
 */
object NativeBondHelper : NativeEventHandler() {

    /**
     * Modes differ in whether an existing bond is first removed and whether a bonded device ends
     * the request at once. SKIP is the only mode that never creates a pending entry.
     */
    enum class BondPrepareMode {
        /** 不操作系统配对，立即回调 */
        SKIP,
        /** 系统未配对则 createBond，已配对直接回调 */
        ENSURE,
        /** 强制解除旧配对并重新配对后回调 */
        FORCE_REBOND,
        /**
         * 已配对时先解绑，再以 TRANSPORT_LE 发起 createBond；
         * 系统已在配对中时不重复 createBond，只等待结果。
         */
        CLEAR_THEN_CONNECT
    }

    /**
     * Default time a pending bond may stay open before the timeout completes it with whatever the
     * system then reports.
     */
    private const val DEFAULT_BOND_TIMEOUT_MS = 60_000L
    /** 收到 BOND_NONE 后延迟重试 createBond */
    private const val RETRY_CREATE_BOND_DELAY_MS = 1_200L
    /**
     * REJECTED(2) 在 createBond 后超过此时长 → 视为用户在配对弹窗中拒绝，不 retry。
     * 此时长内的 REJECTED 允许自动重试。
     */
    private const val AUTH_REJECTED_AUTO_RETRY_MAX_MS = 2_500L
    /** 广播可能滞后，轮询配对状态兜底 */
    private const val BOND_POLL_MS = 400L

    /**
     * Timeout, poll and retry runnables are all posted here, so they run one at a time on the main
     * looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** key = 归一化 mac */
    private val pendingByMac = ConcurrentHashMap<String, PendingBond>()

    /**
     * Goes through currentBondState, so a device still in the bonded list counts as bonded even if
     * its own state reads NONE.
     */
    fun isSystemBonded(mac: String): Boolean = currentBondState(mac) == BluetoothDevice.BOND_BONDED

    /**
     * @return [BluetoothDevice.BOND_BONDED] / [BluetoothDevice.BOND_NONE] / [BluetoothDevice.BOND_BONDING]；未知 -1
     */
    fun currentBondState(mac: String): Int {
        // The bonded list is checked first, then a stub from getRemoteDevice. -1 means there is no
        // adapter, the address did not parse, or the lookup threw.
        findBondedDevice(mac)?.let {
            val bondState = it.bondState
            if (bondState == BluetoothDevice.BOND_BONDED) return BluetoothDevice.BOND_BONDED
            // 仍在 bonded 列表中时以列表为准
            if (bondState == BluetoothDevice.BOND_NONE) return BluetoothDevice.BOND_BONDED
            // A listed device that reports BONDING is returned as BONDING.
            return bondState
        }
        resolveRemoteStub(mac)?.let {
            return it.bondState
        }
        return -1
    }

    /**
     * True for an unfinished entry of this helper, and also for a BONDING state the system reports
     * for pairing started elsewhere.
     */
    fun isBondInProgress(mac: String): Boolean {
        val key = formatKey(mac)
        val pending = pendingByMac[key]
        if (pending != null && !pending.finished.get()) return true
        return currentBondState(mac) == BluetoothDevice.BOND_BONDING
    }

    /**
     * 配对/解绑前解析设备。
     * 优先调用方 [preferred] → bonded 列表 → RemoteDevice stub。
     */
    fun resolveDevice(mac: String, preferred: BluetoothDevice? = null): BluetoothDevice? {
        // A preferred device whose address does not match mac is ignored, and lookup falls through
        // to the bonded list.
        preferred?.takeIf { StringUtils.isEqualMac(it.address, mac) }?.let { return it }
        findBondedDevice(mac)?.let { return it }
        return resolveRemoteStub(mac)
    }

    private fun findBondedDevice(mac: String): BluetoothDevice? {
        // Exceptions from bondedDevices, such as a SecurityException when Bluetooth permission is
        // missing, are treated like an absent adapter.
        val bonded = try {
            BluetoothAdapter.getDefaultAdapter()?.bondedDevices
        } catch (e: Exception) {
            null
        } ?: return null
        return bonded.find { StringUtils.isEqualMac(it.address, mac) }
    }

    private fun resolveRemoteStub(mac: String): BluetoothDevice? {
        val parsed = try {
            // Colons are stripped before parsing. The result is used only if it has 17 characters,
            // the length of six colon-separated hex pairs such as AA:BB:CC:DD:EE:FF.
            StringUtils.parseMac(mac.replace(":", ""))
        } catch (e: Exception) {
            return null
        }
        if (parsed.length != 17) return null
        return try {
            // getRemoteDevice returns a device object even for an address the system has never
            // seen, so this stub lets removeBond and createBond run on unpaired devices.
            BluetoothAdapter.getDefaultAdapter()?.getRemoteDevice(parsed)
        } catch (e: Exception) {
            logFile("#Bond.Resolve.failed >> mac=${formatKey(mac)},err=${e.message}")
            null
        }
    }

    /**
     * 在 BLE 连接/绑定前准备系统配对。
     * [onDone] 回调 true 表示已配对；除 SKIP 外均经 [runMainThread] 回调。
     */
    fun prepareBond(
        mac: String,
        preferred: BluetoothDevice? = null,
        mode: BondPrepareMode,
        timeoutMs: Long = DEFAULT_BOND_TIMEOUT_MS,
        onDone: (Boolean) -> Unit,
    ) {
        // SKIP returns before any device lookup or pending entry, and reports only the current
        // bonded flag.
        if (mode == BondPrepareMode.SKIP) {
            onDone(isSystemBonded(mac))
            return
        }

        val key = formatKey(mac)
        // The device is resolved here only to fail fast. The background task resolves it again,
        // because the system object may change after a bond is removed.
        val device = resolveDevice(mac, preferred)
        if (device == null) {
            logFile("#Bond.Prepare.skip >> mac=$key,reason=no_device,mode=$mode")
            runMainThread { onDone(false) }
            return
        }

        // ENSURE returns before the join check, so an already bonded device answers true even
        // while another request for it is open.
        if (mode == BondPrepareMode.ENSURE && currentBondState(mac) == BluetoothDevice.BOND_BONDED) {
            logFile("#Bond.Prepare.skip >> mac=$key,reason=alreadyBonded,mode=ENSURE")
            runMainThread { onDone(true) }
            return
        }

        // A second call for the same mac joins the unfinished entry. Its mode and timeout are
        // ignored, and it receives the same result as the first caller. The check and the add hold
        // the entry's lock, which completion takes to mark it finished, so no joined callback is
        // missed; an entry finished meanwhile is not joined.
        pendingByMac[key]?.let { existing ->
            synchronized(existing) {
                if (!existing.finished.get()) {
                    logFile("#Bond.Prepare.join >> mac=$key,mode=$mode")
                    existing.callbacks.add(onDone)
                    return
                }
            }
        }

        val pending = PendingBond(
            macKey = key,
            mode = mode,
        )
        // The first caller's callback is added before the entry is published, so completion can
        // never run with an empty list for it.
        pending.callbacks.add(onDone)
        pendingByMac[key] = pending

        runBackground {
            try {
                // Falls back to the device found on the calling thread if the new lookup fails.
                var dev = resolveDevice(mac, preferred) ?: device

                // The phase stays PREPARING during removal, so the NONE broadcasts caused by
                // removeBond reach onBondStateChanged and are ignored there.
                if (mode == BondPrepareMode.FORCE_REBOND || mode == BondPrepareMode.CLEAR_THEN_CONNECT) {
                    val bonded = currentBondState(mac) == BluetoothDevice.BOND_BONDED
                    if (bonded) {
                        logFile("#Bond.Remove >> mac=$key,reason=$mode")
                        if (removeBond(dev)) {
                            // Blocks this background thread for up to REMOVE_BOND_WAIT_MS, polling
                            // the device every 200 ms.
                            waitForBondState(dev, BluetoothDevice.BOND_NONE, REMOVE_BOND_WAIT_MS)
                        }
                        resolveDevice(mac, preferred)?.let { dev = it }
                        // One more removal is tried if the bond survives. FORCE_REBOND and
                        // CLEAR_THEN_CONNECT can therefore wait up to 10 s before pairing starts.
                        if (currentBondState(mac) == BluetoothDevice.BOND_BONDED) {
                            logFile("#Bond.Remove.retry >> mac=$key,reason=stillBonded")
                            if (removeBond(dev)) {
                                waitForBondState(dev, BluetoothDevice.BOND_NONE, REMOVE_BOND_WAIT_MS)
                            }
                            resolveDevice(mac, preferred)?.let { dev = it }
                        }
                    }
                }

                if (mode == BondPrepareMode.CLEAR_THEN_CONNECT) {
                    when (val bondState = currentBondState(mac)) {
                        BluetoothDevice.BOND_BONDING -> {
                            // creatingSinceMs stays 0 on this path, so a later AUTH_REJECTED
                            // computes pairingMs as Long.MAX_VALUE and is treated as a user
                            // rejection.
                            pending.phase = Phase.CREATING
                            logFile("#Bond.ClearThenConnect.waitExisting >> mac=$key,state=BONDING,transport=LE,note=no_duplicate_createBond")
                            // Returns without calling createBond. The timeout and the poll it
                            // starts, together with broadcasts, finish the entry.
                            scheduleTimeout(key, timeoutMs)
                            return@runBackground
                        }
                        BluetoothDevice.BOND_BONDED -> {
                            logFile("#Bond.ClearThenConnect >> mac=$key,bonded=true,adapterState=$bondState,note=alreadyLeBonded")
                            completePending(key, bonded = true)
                            return@runBackground
                        }
                        else -> {
                            logFile("#Bond.ClearThenConnect >> mac=$key,bonded=false,adapterState=$bondState,note=createBond_TRANSPORT_LE")
                        }
                    }
                }

                // Checked again because the device may have become bonded since the check on the
                // caller's thread.
                if (mode == BondPrepareMode.ENSURE && currentBondState(mac) == BluetoothDevice.BOND_BONDED) {
                    completePending(key, bonded = true)
                    return@runBackground
                }

                cancelDiscoveryQuietly()
                resolveDevice(mac, preferred)?.let { dev = it }

                // A second state read after cancelling discovery. BONDING means the system is
                // already pairing, so the entry switches to CREATING and createBond is skipped.
                when (currentBondState(mac)) {
                    BluetoothDevice.BOND_BONDING -> {
                        pending.phase = Phase.CREATING
                        pending.creatingSinceMs = System.currentTimeMillis()
                        logFile("#Bond.Prepare.waitExisting >> mac=$key,state=BONDING")
                    }
                    BluetoothDevice.BOND_BONDED -> {
                        logFile("#Bond.Prepare.stillBonded >> mac=$key,mode=$mode,note=skip_createBond")
                        completePending(key, bonded = true)
                        return@runBackground
                    }
                }

                // Reached with PREPARING only when the state is neither BONDING nor BONDED, such
                // as NONE or -1.
                if (pending.phase != Phase.CREATING) {
                    val started = try {
                        createLeBond(dev)
                    } catch (e: Exception) {
                        logFile("#Bond.CreateBond.failed >> mac=$key,transport=LE,err=${e.message}")
                        false
                    }
                    // CREATING and a fresh timestamp are set even when createBond did not start,
                    // so a NONE broadcast now goes through the cancel, reject and retry handling.
                    pending.phase = Phase.CREATING
                    pending.creatingSinceMs = System.currentTimeMillis()
                    logFile("#Bond.CreateBond >> mac=$key,started=$started,mode=$mode,transport=LE")

                    if (!started) {
                        // A failed start is judged by the state right after it: BONDED means
                        // success, BONDING means keep waiting, anything else fails at once.
                        when (currentBondState(mac)) {
                            BluetoothDevice.BOND_BONDED -> {
                                completePending(key, bonded = true)
                                return@runBackground
                            }
                            BluetoothDevice.BOND_BONDING -> {
                                // 系统已在配对中：继续等待广播/超时
                            }
                            else -> {
                                completePending(key, bonded = false)
                                return@runBackground
                            }
                        }
                    }
                }

                // Armed only after createBond, so the timeout window starts from the pairing
                // request and not from the removal phase.
                scheduleTimeout(key, timeoutMs)

                // createBond 之后可能立刻配对完成
                if (currentBondState(mac) == BluetoothDevice.BOND_BONDED) {
                    completePending(key, bonded = true)
                }
            } catch (e: Exception) {
                // Any exception in the background flow completes all joined callers with false.
                logFile("#Bond.Prepare.error >> mac=$key,err=${e.message}")
                completePending(key, bonded = false)
            }
        }
    }

    /**
     * 批量配对准备（并行，全部终态后回调）。
     */
    fun prepareBondForDevices(
        macs: List<String>,
        mode: BondPrepareMode,
        timeoutMs: Long = DEFAULT_BOND_TIMEOUT_MS,
        onAllDone: () -> Unit,
    ) {
        // Empty lists and SKIP still answer asynchronously, matching the non-SKIP path.
        if (macs.isEmpty() || mode == BondPrepareMode.SKIP) {
            runMainThread { onAllDone() }
            return
        }
        // Each address, including duplicates that join one entry, adds its own callback. With 3
        // addresses, the third completed callback brings the count to 0 and fires onAllDone once.
        val remaining = AtomicInteger(macs.size)
        macs.forEach { mac ->
            prepareBond(mac, mode = mode, timeoutMs = timeoutMs) {
                if (remaining.decrementAndGet() == 0) {
                    onAllDone()
                }
            }
        }
    }

    /**
     * 收到 ACTION_BOND_STATE_CHANGED 时调用。
     * @param reason 解绑原因，如 AUTH_CANCELED(3)、AUTH_REJECTED(2)；缺省为 [Int.MIN_VALUE]。
     */
    fun onBondStateChanged(device: BluetoothDevice?, bondState: Int, reason: Int = Int.MIN_VALUE) {
        // A broadcast without a device is ignored. The key is normalized the same way prepareBond
        // normalizes it.
        val address = device?.address ?: return
        val key = formatKey(address)

        if (bondState == BluetoothDevice.BOND_BONDED) {
            // These notifications happen before the pending lookup, so they run for every BONDED
            // broadcast, whether or not this helper started the pairing.
            NativeSyncHandler.noteFreshSystemBond(key)
            NativeSyncHandler.onSystemBondRestored(key)
        }

        val pending = pendingByMac[key] ?: run {
            // 无进行中配对且系统已非 BONDED：交 NativeSyncHandler 处理意外解绑
            if (bondState == BluetoothDevice.BOND_NONE && !isSystemBonded(address)) {
                NativeSyncHandler.onUnexpectedBondLost(address)
            }
            return
        }
        logFile(
            "#Bond.State >> mac=$key,state=$bondState,reason=$reason(${unbondReasonLabel(reason)}),pending=true,phase=${pending.phase}",
        )
        when (bondState) {
            // BONDED finishes the entry in any phase, including PREPARING.
            BluetoothDevice.BOND_BONDED -> completePending(key, bonded = true)
            BluetoothDevice.BOND_NONE -> when (pending.phase) {
                Phase.CREATING -> {
                    // createBond 期间可能仅广播/事件顺序异常：bondedDevices 已 BONDED 时以列表为准，避免误判 auth canceled
                    if (isSystemBonded(address)) {
                        logFile(
                            "#Bond.State.ignoreNone >> mac=$key,reason=$reason(${unbondReasonLabel(reason)}),note=bondedList_overrides_broadcast10",
                        )
                        completePending(key, bonded = true)
                        return
                    }
                    when (reason) {
                        // AUTH_CANCELED / REMOTE_AUTH_CANCELED
                        3, 8 -> {
                            logFile(
                                "#Bond.State.userCancel >> mac=$key,reason=$reason(${unbondReasonLabel(reason)}),mode=${pending.mode}",
                            )
                            completePending(key, bonded = false)
                            return
                        }
                        // AUTH_REJECTED
                        2 -> {
                            // Example: createBond at t and REJECTED at t+1000 gives 1000 ≤ 2500,
                            // so a retry is tried. REJECTED at t+4000 ends the entry as a user
                            // refusal.
                            val pairingMs = if (pending.creatingSinceMs > 0L) {
                                System.currentTimeMillis() - pending.creatingSinceMs
                            } else {
                                Long.MAX_VALUE
                            }
                            if (pairingMs > AUTH_REJECTED_AUTO_RETRY_MAX_MS) {
                                logFile(
                                    "#Bond.State.userReject >> mac=$key,reason=$reason(${unbondReasonLabel(reason)}),creatingForMs=$pairingMs,mode=${pending.mode},note=no_auto_retry_after_pair_dialog",
                                )
                                completePending(key, bonded = false)
                                return
                            }
                            // 短时间内的 REJECTED：不判为用户拒绝，按模式交 scheduleRetry
                        }
                    }
                    // Only these modes can reach here, because SKIP never creates an entry. They
                    // get at most one retry before failing.
                    when (pending.mode) {
                        BondPrepareMode.FORCE_REBOND, BondPrepareMode.CLEAR_THEN_CONNECT, BondPrepareMode.ENSURE -> {
                            if (!scheduleRetryCreateBondAfterNone(pending, reason)) {
                                // 无法再重试：结束本次配对，交 bondFirst 处理
                                logFile(
                                    "#Bond.State.failFast >> mac=$key,state=NONE,reason=$reason(${unbondReasonLabel(reason)}),mode=${pending.mode},note=retry_exhausted_handoff_bondFirst",
                                )
                                completePending(key, bonded = false)
                                return
                            }
                        }
                        else -> completePending(key, bonded = false)
                    }
                }
                // NONE while PREPARING is expected from removeBond and must not end the request.
                Phase.PREPARING -> {}
            }
        }
    }

    private fun scheduleRetryCreateBondAfterNone(
        pending: PendingBond,
        reason: Int,
    ): Boolean {
        if (pending.finished.get()) return false
        // Caps the retry at one per entry. A second NONE after the retry fails fast in
        // onBondStateChanged.
        if (pending.createBondRetries.get() >= 1) return false

        val key = pending.macKey
        // BONDED or BONDING return true without using up the retry, so the entry stays open for
        // the broadcast, poll or timeout.
        when (currentBondState(key)) {
            BluetoothDevice.BOND_BONDED -> {
                completePending(key, bonded = true)
                return true
            }
            BluetoothDevice.BOND_BONDING -> return true
        }

        // The retry is counted before it is posted, so a NONE arriving during the delay cannot
        // schedule a second one.
        pending.createBondRetries.incrementAndGet()
        logFile(
            "#Bond.CreateBond.retry.schedule >> mac=$key,delayMs=$RETRY_CREATE_BOND_DELAY_MS,reason=$reason(${unbondReasonLabel(reason)})",
        )
        try {
            // A scan runs during the delay so that executeRetryCreateBond can pick up a fresh scan
            // result for the device. Scan errors are ignored.
            NativeScanHandler.startSearchKeepCache()
        } catch (e: Exception) {
        }
        mainHandler.postDelayed({
            try {
                NativeScanHandler.stopSearch()
            } catch (e: Exception) {
            }
            executeRetryCreateBond(key)
        }, RETRY_CREATE_BOND_DELAY_MS)
        // True tells the caller the entry stays open. The outcome comes later from broadcasts,
        // poll or timeout.
        return true
    }

    private fun executeRetryCreateBond(key: String) {
        val pending = pendingByMac[key] ?: return
        // The entry may have completed or been cancelled during the 1.2 s delay.
        if (pending.finished.get()) return

        when (currentBondState(key)) {
            BluetoothDevice.BOND_BONDED -> {
                completePending(key, bonded = true)
            }
            BluetoothDevice.BOND_BONDING -> {
                logFile("#Bond.CreateBond.retry.skip >> mac=$key,state=BONDING")
            }
            else -> {
                // A scanned device is only a preference. resolveDevice uses it only when its
                // address matches the key.
                val scanned = NativeScanHandler.checkScanResult(key)?.bleDevice
                val freshDevice = resolveDevice(key, scanned)
                if (freshDevice == null) {
                    logFile("#Bond.CreateBond.retry.failed >> mac=$key,err=no_device")
                    // Returns without completing, so the entry waits for the timeout or the poll.
                    return
                }
                cancelDiscoveryQuietly()
                // Restarts the AUTH_REJECTED window, so a quick rejection after the retry is
                // measured from this createBond.
                pending.creatingSinceMs = System.currentTimeMillis()
                val started = try {
                    createLeBond(freshDevice)
                } catch (e: Exception) {
                    logFile("#Bond.CreateBond.retry.failed >> mac=$key,transport=LE,err=${e.message}")
                    false
                }
                logFile(
                    "#Bond.CreateBond.retry >> mac=$key,started=$started,transport=LE,fromScan=${scanned != null},note=afterBondNone",
                )
                // A failed retry start only logs. The entry stays open until timeout, poll or a
                // later broadcast.
                if (!started) {
                    if (currentBondState(key) != BluetoothDevice.BOND_BONDED &&
                        currentBondState(key) != BluetoothDevice.BOND_BONDING
                    ) {
                        logFile("#Bond.State.keepWaiting >> mac=$key,state=NONE,mode=${pending.mode},note=retry_createBond_not_started")
                    }
                }
            }
        }
    }

    /** 取消 pending 并以当前系统配对状态回调；不会关闭系统配对弹窗 */
    fun cancel(mac: String) {
        val key = formatKey(mac)
        // Removed from the map first, so completePending on another path finds nothing and
        // returns.
        val pending = pendingByMac.remove(key) ?: return
        pending.timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        pending.pollRunnable?.let { mainHandler.removeCallbacks(it) }
        // Uses the same lock and compareAndSet as completePending, so only one of them delivers
        // the callbacks.
        if (synchronized(pending) { pending.finished.compareAndSet(false, true) }) {
            logFile("#Bond.Cancel >> mac=$key")
            val callbacks = pending.callbacks.toList()
            pending.callbacks.clear()
            // isSystemBonded is read once per callback on the main thread, not when cancel was
            // called.
            runMainThread { callbacks.forEach { it(isSystemBonded(mac)) } }
        }
    }

    /**
     * 通过反射调用 createBond([BluetoothDevice.TRANSPORT_LE])（常量值 2）；
     * 反射失败时退回 [BluetoothDevice.createBond]。
     */
    private fun createLeBond(device: BluetoothDevice): Boolean {
        return try {
            // Looks up createBond(int) by reflection. A non-Boolean or null result counts as
            // false.
            val createBondMethod = device.javaClass.getMethod("createBond", Int::class.javaPrimitiveType)
            createBondMethod.invoke(device, BluetoothDevice.TRANSPORT_LE) as? Boolean ?: false
        } catch (e: Exception) {
            // Any exception, whether the method is missing or the call fails, falls back to the
            // plain createBond without a transport.
            logFile("#Bond.CreateBond.LE.reflectFailed >> mac=${formatKey(device.address)},err=${e.message},note=fallback_createBond")
            try {
                device.createBond()
            } catch (e1: Exception) {
                logFile("#Bond.CreateBond.fallback.failed >> mac=${formatKey(device.address)},err=${e1.message}")
                false
            }
        }
    }

    /**
     * Upper bound for each blocking wait after removeBond in prepareBond.
     */
    private const val REMOVE_BOND_WAIT_MS = 5_000L

    /**
     * 反射调用隐藏 API removeBond；失败时记录 `#Bond.RemoveBond.failed` 并返回 false。
     */
    fun removeBond(device: BluetoothDevice): Boolean {
        return try {
            val removeBondMethod = device.javaClass.getMethod("removeBond")
            // Only a Boolean true counts as success. A call that reports success may still leave
            // the bond in place until the system processes it.
            val result = removeBondMethod.invoke(device) as? Boolean ?: false
            Log.e("BT-BLE", "#Bond.RemoveBond >> mac=${formatKey(device.address)},result=$result")
            logFile("#Bond.RemoveBond >> mac=${formatKey(device.address)},result=$result")
            result
        } catch (e: Exception) {
            Log.e("BT-BLE", "#Bond.RemoveBond.failed >> mac=${formatKey(device.address)},err=${e.message}")
            logFile("#Bond.RemoveBond.failed >> mac=${formatKey(device.address)},err=${e.message}")
            false
        }
    }

    fun removeBondForMac(mac: String): Boolean {
        val key = formatKey(mac)
        // Resolves without a preferred device, so only the bonded list or a remote stub is used.
        val device = resolveDevice(mac)
        if (device == null) {
            logFile("#Bond.RemoveBond.skip >> mac=$key,reason=no_device")
            return false
        }
        val state = currentBondState(mac)
        // BONDING also counts, so pairing that is still in progress can be torn down. Other states
        // and -1 skip the call.
        if (state != BluetoothDevice.BOND_BONDED && state != BluetoothDevice.BOND_BONDING) {
            logFile("#Bond.RemoveBond.skip >> mac=$key,reason=notBonded,state=$state")
            return false
        }
        return removeBond(device)
    }

    /** 解绑原因码（ACTION_BOND_STATE_CHANGED 的 reason）转可读标签 */
    fun unbondReasonLabel(reason: Int): String = when (reason) {
        // Int.MIN_VALUE is the default of onBondStateChanged when the broadcast had no reason.
        // Codes outside 1..9 are labeled UNKNOWN.
        Int.MIN_VALUE -> "absent"
        1 -> "AUTH_FAILED"
        2 -> "AUTH_REJECTED"
        3 -> "AUTH_CANCELED"
        4 -> "REMOTE_DEVICE_DOWN"
        5 -> "DISCOVERY_IN_PROGRESS"
        6 -> "AUTH_TIMEOUT"
        7 -> "REPEATED_ATTEMPTS"
        8 -> "REMOTE_AUTH_CANCELED"
        9 -> "REMOVED"
        else -> "UNKNOWN"
    }

    private fun scheduleTimeout(macKey: String, timeoutMs: Long) {
        val pending = pendingByMac[macKey] ?: return
        // Rescheduling replaces the earlier timeout, so an entry has at most one pending timeout.
        pending.timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        val runnable = Runnable {
            // Uses the captured entry's finished flag. At timeout the result is the system's
            // bonded state, not a plain false.
            if (pendingByMac[macKey] != null && !pending.finished.get()) {
                val bonded = isSystemBonded(macKey)
                logFile("#Bond.Timeout >> mac=$macKey,bonded=$bonded")
                completePending(macKey, bonded = bonded)
            }
        }
        pending.timeoutRunnable = runnable
        mainHandler.postDelayed(runnable, timeoutMs)
        // Every timeout also starts the poll, so each path that arms a timeout has the broadcast
        // backup too.
        startBondPoll(macKey)
    }

    /** 轮询配对状态，作为广播的兜底 */
    private fun startBondPoll(macKey: String) {
        val pending = pendingByMac[macKey] ?: return
        pending.pollRunnable?.let { mainHandler.removeCallbacks(it) }
        val runnable = object : Runnable {
            override fun run() {
                val current = pendingByMac[macKey] ?: return
                if (current.finished.get()) return
                // The poll detects only success. NONE and failures are left to the broadcast
                // handler and the timeout.
                if (currentBondState(macKey) == BluetoothDevice.BOND_BONDED) {
                    logFile("#Bond.Poll.bonded >> mac=$macKey,state=${BluetoothDevice.BOND_BONDED},note=bondedList_or_getBondState")
                    completePending(macKey, bonded = true)
                    return
                }
                // Reposts itself every 400 ms until the entry is finished or removed.
                // completePending and cancel remove it from mainHandler.
                mainHandler.postDelayed(this, BOND_POLL_MS)
            }
        }
        pending.pollRunnable = runnable
        mainHandler.postDelayed(runnable, BOND_POLL_MS)
    }

    private fun completePending(macKey: String, bonded: Boolean) {
        // Removing first lets a new prepareBond for this address start a fresh entry instead of
        // joining one that is closing.
        val pending = pendingByMac.remove(macKey) ?: return
        // Holding the entry's lock pairs with the join check in prepareBond, so no callback can be
        // added after this copy is taken.
        if (!synchronized(pending) { pending.finished.compareAndSet(false, true) }) return
        pending.timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        pending.pollRunnable?.let { mainHandler.removeCallbacks(it) }
        val callbacks = pending.callbacks.toList()
        pending.callbacks.clear()
        logFile("#Bond.Prepare.done >> mac=$macKey,bonded=$bonded")
        // Every joined caller receives the same boolean, whatever mode or timeout it asked for.
        runMainThread { callbacks.forEach { it(bonded) } }
    }

    private fun waitForBondState(device: BluetoothDevice, target: Int, timeoutMs: Long) {
        // Reads device.bondState directly, not the bonded-list rule of currentBondState. Must not
        // run on the main thread because it sleeps.
        if (device.bondState == target) return
        val macKey = formatKey(device.address)
        val deadline = System.currentTimeMillis() + timeoutMs
        // Checks every 200 ms, so a 5000 ms limit allows about 25 checks. An interrupt ends the
        // wait early.
        while (System.currentTimeMillis() < deadline && device.bondState != target) {
            try {
                Thread.sleep(200)
            } catch (e: InterruptedException) {
                break
            }
        }
        logFile("#Bond.WaitState >> mac=$macKey,target=$target,current=${device.bondState},ok=${device.bondState == target}")
    }

    private fun cancelDiscoveryQuietly() {
        try {
            // Called right before each createBond. A missing adapter or any exception is logged
            // and ignored.
            val adapter = BluetoothAdapter.getDefaultAdapter() ?: return
            if (adapter.isDiscovering) {
                adapter.cancelDiscovery()
                logFile("#Bond.CancelDiscovery")
            }
        } catch (e: Exception) {
            logFile("#Bond.CancelDiscovery.failed >> ${e.message}")
        }
    }

    /**
     * PREPARING covers removal and the first checks. CREATING is set once createBond was issued or
     * an ongoing pairing was found, and only then does NONE end or retry an entry.
     */
    private enum class Phase { PREPARING, CREATING }

    /**
     * One per normalized address, shared by the background task, the broadcast handler and
     * main-thread runnables. finished changes from false to true only once, under this object's
     * lock.
     */
    private data class PendingBond(
        val macKey: String,
        val mode: BondPrepareMode,
        val callbacks: CopyOnWriteArrayList<(Boolean) -> Unit> = CopyOnWriteArrayList(),
        val finished: AtomicBoolean = AtomicBoolean(false),
        @Volatile var phase: Phase = Phase.PREPARING,
        var timeoutRunnable: Runnable? = null,
        var pollRunnable: Runnable? = null,
        val createBondRetries: AtomicInteger = AtomicInteger(0),
        /** 最近一次发起 createBond 的时间戳；用于判断 AUTH_REJECTED 是否为用户拒绝 */
        @Volatile var creatingSinceMs: Long = 0L,
    )
}
