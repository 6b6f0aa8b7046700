/*
 * Runs the device-binding state machine behind a Flutter EventChannel: sendRequest opens one bind
 * round per formatted MAC key, and the round succeeds once a non-blank secretKey appears, either
 * in the SDK device cache or through onDeviceInfoReceived. Connection-state, bond-state and
 * connect-success callbacks update per-key sets and maps, and these decide whether to wait, poll,
 * retry the handshake, reconnect or fail. Each delay is a Runnable posted on mainHandler, and most
 * are kept in per-key maps so that clearBindLocal can cancel them. Every terminal path removes the
 * key from bindRequests, calls clearBindLocal and reports through callbackBindResult. If no
 * listener is attached, that result is cached until onListen.
 */
package com.lornevik.cgm.plugin

import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.Looper
import com.pridevan.plugin.ble.AHDevicePlugin
import com.pridevan.plugin.ble.data.BTConnectState
import com.pridevan.plugin.ble.data.BTDeviceInfo
import com.google.gson.Gson
import com.lornevik.cgm.plugin.model.NativeBleDevice
import com.lornevik.cgm.plugin.model.NativeDeviceInfo
import com.lornevik.cgm.utils.StringUtils
import io.flutter.plugin.common.EventChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** #BindRequest (EventChannel). */
object NativeBindHandler : NativeEventHandler(), EventChannel.StreamHandler {
    /** formatted mac > bindInfo */
    internal val bindRequests = ConcurrentHashMap<String, BTDeviceInfo>()
    /**
     * Last BTConnectState for a key, recorded only while a bind round for that key is open.
     * isBindLinkActive and the post-bond restart logic read it, and clearBindLocal drops it.
     */
    private val bindConnectState = ConcurrentHashMap<String, BTConnectState>()
    @Volatile
    private var pendingBindCallback: Map<String, Any>? = null
    /**
     * True only when the cached pendingBindCallback is a success. sendRequest replays a cached
     * result only when this is true and the MAC matches.
     */
    @Volatile
    private var pendingBindSuccess: Boolean = false
    /**
     * Latest bond-state event that could not be delivered. Each new undelivered event overwrites
     * the previous one, so a listener that attaches late sees only the most recent state.
     */
    @Volatile
    internal var pendingBondStateCallback: Map<String, Any>? = null
    /**
     * Set to true when the post-bond observe/restart sequence is armed. Nothing resets it except
     * clearBindLocal, so there is at most one such sequence per round. While it is true,
     * ConnectFailure events are ignored.
     */
    private val bondRestartScheduled = ConcurrentHashMap<String, AtomicBoolean>()
    /** 配对完成后先保持 GATT，等 observe 窗口后再判断是否需要重启 GATT。 */
    private val bondRestartObserveRunnables = ConcurrentHashMap<String, Runnable>()
    /**
     * Pending delayed handshake retry for a key. scheduleHandshakeRetry cancels and replaces it,
     * so only one retry is ever waiting.
     */
    private val handshakeRetryRunnables = ConcurrentHashMap<String, Runnable>()
    /** 曾进入系统配对窗口。 */
    private val bindSawBonding: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** 系统已绑定（12）。 */
    private val bindGotBonded: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** 系统绑定完成前收到 onConnectSuccess。 */
    private val bindConnectSuccessWhileBonding: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** 已进入 connect 流程（Connecting / GattConnected）。 */
    private val bindSawConnecting: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** 已执行过一次握手重试。 */
    private val handshakeRetried: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * True while a reconnect or handshake retry is in progress; ConnectFailure is ignored while it
     * holds. It is cleared when a plain Connecting/GattConnected arrives, when the new-link window
     * ends, when a start fails, or on keepService fallback.
     */
    private val handshakeRetryInFlight = ConcurrentHashMap<String, AtomicBoolean>()
    /** 新链接超时后的重连次数。 */
    private val newLinkTimeoutReconnects = ConcurrentHashMap<String, AtomicInteger>()
    /**
     * Pending delayed restart of a new GATT link. While an entry exists,
     * reconnectNewLinkIfTimedOut ignores further failures, so they do not stack extra restarts.
     */
    private val newLinkRestartRunnables = ConcurrentHashMap<String, Runnable>()
    /**
     * Pending new-link handshake window. armNewLinkHandshakeWindow returns early while an entry
     * exists, so a stream of Connecting/GattConnected events arms only one window.
     */
    private val newLinkHandshakeRunnables = ConcurrentHashMap<String, Runnable>()
    /** 是否跳过系统配对。*/
    private val skipSystemPairByMac = ConcurrentHashMap<String, Boolean>()
    /**
     * Number of pair reconnects actually started in this round. A run that finds the link already
     * active does not count. When it reaches MAX_PAIR_RECONNECTS, the next request fails the bind.
     */
    private val bindPairReconnectAttempts = ConcurrentHashMap<String, AtomicInteger>()
    /**
     * Pending delayed pair reconnect. Its presence stops schedulePairReconnectIfNeeded from arming
     * a second one.
     */
    private val pairReconnectRunnables = ConcurrentHashMap<String, Runnable>()
    /**
     * Last bond state accepted by onBondStateChanged or recorded by noteAdapterBondIfNeeded. The
     * bonding-stuck watch and the pair-reconnect logic compare it with BOND_BONDING.
     */
    private val bindLastBondState = ConcurrentHashMap<String, Int>()
    /**
     * Every timer in this object is posted here, so the runnables run one at a time on the main
     * looper. It is internal so that other handlers can post on the same queue.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Result codes sent in the "code" field of the bind-result payload. Cancel (2) is reported as
     * a failure as well, so it also triggers removal of the system bond.
     */
    private const val CODE_SUCCESS = 0
    private const val CODE_FAIL = 1
    private const val CODE_CANCEL = 2

    /** 准备系统配对的等待时长。 */
    private const val BIND_BOND_TIMEOUT_MS = 90_000L

    /**
     * Wait between the first failed startConnect in finishSkipPairNewGatt and its single retry.
     */
    private const val NEW_LINK_SETTLE_RETRY_MS = 1000L
    /**
     * Length of the new-link handshake window armed after a handshake retry. Within it,
     * ConnectFailure is ignored because handshakeRetryInFlight is true.
     */
    private const val NEW_LINK_HANDSHAKE_MS = 10_000L
    /**
     * With a value of 1, the first new-link timeout restarts the link and the second fails the
     * bind.
     */
    private const val MAX_NEW_LINK_TIMEOUT_RECONNECTS = 1

    /**
     * Current Flutter sink, set by onListen and cleared by onCancel. When it is null, results and
     * bond states are cached instead of sent.
     */
    internal var eventSink: EventChannel.EventSink? = null
    private val gson = Gson()

    /** 轮询 SDK 设备缓存中 secretKey 的间隔。 */
    private const val SECRET_KEY_POLL_MS = 400L
    /**
     * At most one poll runnable per key. The runnable removes its own entry when it stops, and
     * clearBindLocal cancels it. It is internal, so code outside this object can see whether a
     * poll is running.
     */
    internal val secretKeyPollRunnables = ConcurrentHashMap<String, Runnable>()
    /** 停留在 bonding（11）超过该时长视为卡住。 */
    private const val BONDING_STUCK_MS = 60_000L
    /**
     * Pending bonding-stuck check for a key. It is armed once and then fires, is cancelled on
     * BOND_BONDED, or is cancelled by clearBindLocal.
     */
    private val bondingStuckRunnables = ConcurrentHashMap<String, Runnable>()
    /**
     * Used by performBondedRestart: wait BOND_RESTART_DELAY_MS before stopConnect, then
     * BOND_RESTART_STOP_SETTLE_MS before startConnect. That totals 1.3 s after the observe window.
     */
    private const val BOND_RESTART_DELAY_MS = 500L
    private const val BOND_RESTART_STOP_SETTLE_MS = 800L
    /** 配对完成后重启 GATT 前的观察窗口；期间 secretKey 先到则跳过重连。*/
    private const val BOND_RESTART_OBSERVE_MS = 4_000L

    /** keepService 重连后检查是否已进入连接的等待时长。 */
    private const val KEEP_SERVICE_WATCH_MS = 3_000L
    /** 配对期间补连次数上限。 */
    private const val MAX_PAIR_RECONNECTS = 2
    /** 配对期间补连延迟。 */
    private const val PAIR_RECONNECT_DELAY_MS = 2_000L

    /** 无 secretKey 时发起握手重试前的等待。 */
    private const val SECRET_KEY_HANDSHAKE_RETRY_MS = 2_000L

    /** 新建链重连延迟。 */
    private const val NEW_LINK_RECONNECT_DELAY_MS = 2_000L

    /** 步骤 2 总时限：拿到 secretKey 前的最长等待。 */
    private const val BIND_STEP2_DEADLINE_MS = 120_000L
    /**
     * Armed only by sendRequest. Its firing fails the round unless a secretKey has appeared by
     * then.
     */
    private val bindStep2DeadlineRunnables = ConcurrentHashMap<String, Runnable>()

    /** 系统配对完成后等待 secretKey 的时限。 */
    private const val POST_BOND_SECRET_DEADLINE_MS = 35_000L
    /**
     * Armed on the first bonded signal and not re-armed afterwards. It fires 35 s later unless the
     * round has already ended.
     */
    private val postBondSecretDeadlineRunnables = ConcurrentHashMap<String, Runnable>()

    /**
     * Delivery of cached events is posted to mainHandler rather than run inline. The bond state is
     * flushed before the bind result, so a late listener receives them in the same order they were
     * produced.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
        logFile("#BindRequest.Event.listen >> pending=${pendingBindCallback != null},success=$pendingBindSuccess,pendingBond=${pendingBondStateCallback != null}")
        mainHandler.post {
            flushPendingBondStateCallback()
            flushPendingBindCallback()
        }
    }

    /**
     * After this, emitBondState and emitBindCallback cache their payloads. Open bind rounds keep
     * running.
     */
    override fun onCancel(arguments: Any?) {
        logFile("#BindRequest.Event.cancel >> bindActive=${bindRequests.isNotEmpty() || pendingBindSuccess},pendingSuccess=$pendingBindSuccess")
        eventSink = null
    }

    /**
     * Returns true on every path, including duplicates and replays. Order matters: the key enters
     * bindRequests before prepareBond, so the bond callback and later state events recognise the
     * round. The step-2 deadline is armed before bonding starts, so the whole round is bounded
     * from its first moment.
     */
    fun sendRequest(info: BTDeviceInfo, skipSystemPair: Boolean = false): Boolean {
        val mac = formatKey(info.macAddress)
        // A second request for a key with an open round changes nothing and does not restart
        // timers.
        if (bindRequests.containsKey(mac)) {
            logFile("#BindRequest.Duplicate >> mac=$mac")
            return true
        }
        // A success that was cached while no listener was attached is replayed instead of starting
        // a new round. The cached "mac" is matched both as written and after StringUtils.parseMac,
        // so either spelling of the address hits it.
        val pending = pendingBindCallback
        if (pendingBindSuccess && pending != null) {
            val cachedKey = formatKey(pending["mac"] as? String ?: "")
            if (cachedKey == mac || cachedKey == formatKey(StringUtils.parseMac(mac))) {
                logFile("#BindRequest.Send.replayPendingSuccess >> mac=$mac")
                mainHandler.post { flushPendingBindCallback() }
                return true
            }
        }
        // Starting a real round discards any cached result, including a cached failure or a
        // success for another device.
        pendingBindCallback = null
        pendingBindSuccess = false
        bindRequests[mac] = info
        /** bind 每轮独立状态：清掉上一轮残留。 */
        clearBindLocal(mac)
        // This must come after clearBindLocal, which removes skipSystemPairByMac. In the reverse
        // order the flag would be wiped and the round would behave as if system pairing were
        // required.
        skipSystemPairByMac[mac] = skipSystemPair
        logFile("#BindRequest.Send >> mac=$mac,name=${info.deviceName},rssi=${info.rssi},skipSystemPair=$skipSystemPair")
        NativeScanHandler.stopSearch()
        /** 先停掉旧连接再开始配对。*/
        NativeSyncHandler.stopConnect(info, reason = "bindBeforePair")
        /** 步骤 2 总时限：超时仍无 secretKey 则判失败。 */
        armBindStep2Deadline(mac)
        // Without skipSystemPair the bond is prepared in CLEAR_THEN_CONNECT mode, and the wait is
        // capped at BIND_BOND_TIMEOUT_MS (90 s).
        val prepareMode =
            if (skipSystemPair) NativeBondHelper.BondPrepareMode.SKIP
            else NativeBondHelper.BondPrepareMode.CLEAR_THEN_CONNECT
        NativeBondHelper.prepareBond(
            info.macAddress,
            info.bleDevice,
            prepareMode,
            BIND_BOND_TIMEOUT_MS,
        ) { bonded ->
            if (!bindRequests.containsKey(mac)) {
                // The callback can arrive after the round ended through cancel, deadline or
                // success. Acting on it then would start a connection for a bind nobody is waiting
                // for.
                logFile("#BindRequest.BondDone.stale >> mac=$mac,bonded=$bonded")
                return@prepareBond
            }
            // Both outcomes continue to GATT. bonded=false (cancelled or timed out) does not fail
            // the bind here; the deadlines decide that later.
            logFile("#BindRequest.BondDone >> mac=$mac,bonded=$bonded,startConnect=true,skipSystemPair=$skipSystemPair,note=${if (bonded) "systemBonded" else "bondCancelledOrTimeout_continueGatt"}")
            /** 已有活跃链接时不再 startConnect，保持现有 GATT。 */
            if (isBindLinkActive(mac, info.macAddress)) {
                // Bonding produced a live link while prepareBond was waiting, so a second
                // startConnect is avoided. The code only polls and probes for the key.
                logFile("#BindRequest.BondDone.KeepGatt >> mac=$mac,state=${bindConnectState[mac]},note=skip_startConnect")
                startSecretKeyPoll(mac, info.macAddress)
                onBindMaybeSecretKeyReady(info.macAddress, "bondDoneKeepGatt")
                val state = bindConnectState[mac]
                // In skip mode, a link that went through system bonding and is already
                // GATT-connected gets one delayed keepService handshake retry. handshakeRetried
                // prevents a second one.
                if (skipSystemPair && bindSawBonding.contains(mac) && !handshakeRetried.contains(mac)
                    && (state == BTConnectState.GattConnected || state == BTConnectState.ConnectSuccess)) {
                    scheduleHandshakeRetry(mac, info.macAddress)
                }
                return@prepareBond
            }
            // SKIP is passed because bonding was already handled by prepareBond above.
            if (!NativeSyncHandler.startConnect(info, NativeBondHelper.BondPrepareMode.SKIP)) {
                // The elvis return covers the case where another path completed or failed the
                // round first, so only one result is reported.
                val removed = bindRequests.remove(mac) ?: return@prepareBond
                clearBindLocal(mac)
                logFile("#BindRequest.StartConnect.failed >> mac=$mac")
                callbackBindResult(removed, false, CODE_FAIL, null)
                return@prepareBond
            }
            startSecretKeyPoll(mac, info.macAddress)
        }
        return true
    }

    /**
     * Returns false when no round is open for this key. Otherwise the round is closed before
     * anything else, so stale callbacks see no request. The cancel result then goes through the
     * failure path, which also removes the system bond.
     */
    fun cancelRequest(info: BTDeviceInfo): Boolean {
        val mac = formatKey(info.macAddress)
        if (!bindRequests.containsKey(mac)) {
            logFile("#BindRequest.Cancel.skip >> mac=$mac")
            return false
        }
        bindRequests.remove(mac)
        clearBindLocal(mac)
        logFile("#BindRequest.Cancel >> mac=$mac,name=${info.deviceName}")
        NativeBondHelper.cancel(info.macAddress)
        callbackBindResult(info, false, CODE_CANCEL, null)
        NativeSyncHandler.stopConnect(info, reason = "CancelBind")
        return true
    }

    fun hasBindRequest(macKey: String): Boolean = bindRequests.containsKey(formatKey(macKey))
    fun hasAnyBindRequest(): Boolean = bindRequests.isNotEmpty()

    /** 配对窗口内阻止自动重连；配对完成或已进入连接后放行。**/
    fun shouldBlockAutoReconnect(macKey: String): Boolean {
        // Returns true only for a non-skip round that has not bonded and has seen neither a
        // bonding state nor a connect attempt. Example: right after sendRequest it returns true;
        // after the first BOND_BONDING or Connecting it returns false.
        val key = formatKey(macKey)
        if (!bindRequests.containsKey(key)) return false
        /** 跳过系统配对时不阻止。 */
        if (skipSystemPairByMac[key] == true) return false
        // This can record a bond missed by broadcast, and as a side effect emit a bond state and
        // start a connection.
        noteAdapterBondIfNeeded(key)
        if (bindGotBonded.contains(key)) return false
        return !bindSawBonding.contains(key) && !bindSawConnecting.contains(key)
    }

    /** 建链成功后等待 secretKey。 */
    fun onBindConnectSuccessAwaitingSecretKey(mac: String) {
        val key = formatKey(mac)
        if (!bindRequests.containsKey(key)) return
        bindSawConnecting.add(key)
        /** 未做过握手重试时，当前尝试已建链，清 in-flight。*/
        if (!handshakeRetried.contains(key)) {
            // Only the first connection clears the in-flight flag here. After a handshake retry,
            // the flag stays set so that the new-link window keeps absorbing failures.
            handshakeRetryInFlight[key]?.set(false)
        }
        if (tryCompleteFromSdkSecretKey(mac)) {
            return
        }
        startSecretKeyPoll(key, mac)
        if (handshakeRetried.contains(key)) {
            /** 握手重试后的建链：只轮询 secretKey 并保持 GATT。*/
            logFile("#BindRequest.ConnectSuccess.pollSecretKey >> mac=$key,note=keepGattAfterHandshakeRetry")
            return
        }
        noteAdapterBondIfNeeded(key)
        // Connected before bonding finished. The note is recorded so that the later bonded event,
        // through maybeRestartConnectAfterBond, schedules the handshake retry.
        if (!bindGotBonded.contains(key)) {
            bindConnectSuccessWhileBonding.add(key)
            logFile("#BindRequest.ConnectSuccess.pollSecretKey >> mac=$key,note=keepGattNoHandshakeRetry_dbWhileBonding")
            return
        }
        // Bond finished, and an earlier connect succeeded while bonding was still running. That
        // handshake is retried after SECRET_KEY_HANDSHAKE_RETRY_MS unless a key arrives first.
        if (bindConnectSuccessWhileBonding.contains(key)) {
            /** 绑定完成前曾收到 onConnectSuccess：安排一次握手重试。*/
            scheduleHandshakeRetry(key, mac)
            logFile("#BindRequest.ConnectSuccess.pollSecretKey >> mac=$key,note=pairJustDone_firstEcdhOftenSilent")
        } else {
            logFile("#BindRequest.ConnectSuccess.pollSecretKey >> mac=$key,note=keepGattWaitCb_handshakeAfterBond")
        }
    }

    /** 立即探测一次 secretKey，未就绪则开始轮询。 */
    fun onBindMaybeSecretKeyReady(mac: String, reason: String) {
        val key = formatKey(mac)
        if (!bindRequests.containsKey(key)) return
        if (tryCompleteFromSdkSecretKey(mac)) {
            logFile("#BindRequest.EarlySuccess >> mac=$key,reason=$reason")
            return
        }
        startSecretKeyPoll(key, mac)
    }

    /** 从 SDK 设备缓存取 secretKey，取到则判绑定成功。*/
    internal fun tryCompleteFromSdkSecretKey(mac: String): Boolean {
        // Looks for a cache entry whose macAddress or broadcastID formats to the same key. An
        // exception from the SDK, a missing entry, or a secretKey that is blank after trimming all
        // give false.
        val key = formatKey(mac)
        val info = bindRequests[key] ?: return false
        val cache = try {
            AHDevicePlugin.getInstance().deviceCaches
        } catch (_: Exception) {
            null
        } ?: return false
        val device = cache.firstOrNull {
            formatKey(it.macAddress ?: "") == key || formatKey(it.broadcastID ?: "") == key
        } ?: return false
        val bleSecret = device.secretKey?.trim().orEmpty()
        if (bleSecret.isEmpty()) return false
        // The remove works as a claim. If polling and a callback race, only the caller whose
        // remove returns the entry reports success; the other returns false.
        bindRequests.remove(key) ?: return false
        clearBindLocal(key)
        // Only battery, firmware version and the trimmed secretKey come from the cached device.
        // The other positional values are fixed literals.
        val inf = NativeDeviceInfo(
            device.battery,
            180,
            device.firmwareVersion ?: "",
            0L,
            0,
            0,
            0,
            0,
            bleSecret,
            1,
            0,
            0,
        )
        // Logs only the key length, so the secret itself never reaches the log file.
        logFile("#BindRequest.Success >> mac=$key,source=sdkSecretKey,secretKeyLen=${bleSecret.length}")
        callbackBindResult(info, true, CODE_SUCCESS, inf)
        return true
    }

    /**
     * Ignored unless a round is open. The state is stored before noteAdapterBondIfNeeded runs,
     * because that call may check isBindLinkActive.
     */
    fun onConnectStateChanged(mac: String, state: BTConnectState) {
        val key = formatKey(mac)
        if (!bindRequests.containsKey(key)) return
        bindConnectState[key] = state
        noteAdapterBondIfNeeded(key)
        when (state) {
            // A connect attempt marks bindSawConnecting, which stops shouldBlockAutoReconnect from
            // blocking. After a handshake retry, this arms the 10 s new-link window instead of
            // clearing the in-flight flag.
            BTConnectState.Connecting, BTConnectState.GattConnected -> {
                bindSawConnecting.add(key)
                /** 握手重试后的新链接 arm 握手窗口，否则清 in-flight。*/
                if (handshakeRetried.contains(key)) {
                    armNewLinkHandshakeWindow(key, mac)
                } else {
                    handshakeRetryInFlight[key]?.set(false)
                }
                onBindMaybeSecretKeyReady(mac, "state=$state")
            }
            BTConnectState.ConnectFailure -> {
                /** 重启进行中的 ConnectFailure 忽略。*/
                bondRestartScheduled[key]?.takeIf { it.get() }?.let {
                    logFile("#BindRequest.ConnectFailure.ignore >> mac=$key,reason=restartInFlight")
                    return
                }
                handshakeRetryInFlight[key]?.takeIf { it.get() }?.let {
                    logFile("#BindRequest.ConnectFailure.ignore >> mac=$key,reason=restartInFlight")
                    return
                }
                /** 系统绑定完成前的 ConnectFailure 不上报失败（跳过系统配对时不等待）。*/
                if ((skipSystemPairByMac[key] != true && !bindGotBonded.contains(key)) || shouldBlockAutoReconnect(key)) {
                    logFile("#BindRequest.ConnectFailure.ignore >> mac=$key,reason=waitSystemBond")
                    return
                }
                /** 已做过握手重试：以新链接重连，次数有限。*/
                if (handshakeRetried.contains(key)) {
                    val info = bindRequests[key] ?: return
                    reconnectNewLinkIfTimedOut(key, info.macAddress, state)
                    return
                }
                // This point is reached only when the device is bonded or system pairing is skipped,
                // no restart is pending and no handshake retry has been made. The failure is final.
                val info = bindRequests.remove(key) ?: return
                clearBindLocal(key)
                logFile("#BindRequest.ConnectFailure >> mac=$key")
                callbackBindResult(info, false, CODE_FAIL, null)
            }
            BTConnectState.Disconnect -> {
                // A disconnect during the pre-bond window, where reconnects are blocked, arms a
                // pair reconnect. Disconnects at other times are not handled here.
                if (shouldBlockAutoReconnect(key)) {
                    schedulePairReconnectIfNeeded(mac)
                }
            }
            else -> {}
        }
    }

    /**
     * The remove claims the round. If the secretKey is blank, the entry is put back so the round
     * continues; its timers keep running because clearBindLocal is skipped.
     */
    fun onDeviceInfoReceived(cacheMac: String, info: NativeDeviceInfo) {
        val key = formatKey(cacheMac)
        val bindInfo = bindRequests.remove(key) ?: return
        if (info.secretKey.isBlank()) {
            bindRequests[key] = bindInfo
            logFile("#BindRequest.AwaitSecretKey >> mac=$key,reason=C5_empty")
            return
        }
        clearBindLocal(key)
        logFile("#BindRequest.Success >> mac=$key,source=c5IfPresent")
        callbackBindResult(bindInfo, true, CODE_SUCCESS, info)
    }

    /**
     * bindGotBonded is recorded before the event goes to NativeBondHelper, so the round already
     * counts as bonded when the helper processes it. Devices without a round are still forwarded
     * to the helper.
     */
    fun onBondStateChanged(device: BluetoothDevice?, bondState: Int, reason: Int = Int.MIN_VALUE) {
        val mac = device?.address ?: return
        val key = formatKey(mac)
        if (bindRequests.containsKey(key) && bondState == BluetoothDevice.BOND_BONDED) {
            bindGotBonded.add(key)
        }
        NativeBondHelper.onBondStateChanged(device, bondState, reason)
        if (!bindRequests.containsKey(key)) return
        /** 系统已绑定列表中存在时，忽略 BOND_NONE 广播。*/
        if (bondState == BluetoothDevice.BOND_NONE && NativeBondHelper.isSystemBonded(key)) {
            logFile(
                "#BindRequest.BondState.ignoreNone >> mac=$key,reason=$reason(${NativeBondHelper.unbondReasonLabel(reason)}),note=bondedList_overrides_broadcast10",
            )
            noteAdapterBondIfNeeded(key)
            return
        }
        logFile("#BindRequest.BondState >> mac=$key,state=$bondState,reason=$reason(${NativeBondHelper.unbondReasonLabel(reason)})")
        bindLastBondState[key] = bondState
        if (bondState == BluetoothDevice.BOND_BONDING) {
            bindSawBonding.add(key)
            /** 进入系统 bonding；超过 [BONDING_STUCK_MS] 仍未完成视为卡住。*/
            armBondingStuckWatch(key)
        }
        // In skip mode, BOND_BONDED still sets bindGotBonded (above) but not bindSawBonding. That
        // keeps skip-mode handshake retries in sendRequest tied to a real BOND_BONDING.
        if (bondState == BluetoothDevice.BOND_BONDED && skipSystemPairByMac[key] != true) {
            bindSawBonding.add(key)
        }
        emitBondState(key, bondState)
        // The bonded path stops the stuck watch and pending pair reconnect, then starts the 35 s
        // post-bond deadline. It returns after deciding on a handshake retry or GATT restart.
        if (bondState == BluetoothDevice.BOND_BONDED) {
            cancelBondingStuckWatch(key)
            cancelPairReconnect(key)
            /** 配对完成后限时等待 secretKey。*/
            armPostBondSecretDeadline(key)
            maybeRestartConnectAfterBond(key)
            return
        }
        // BOND_NONE before any bonding or connect attempt means pairing has not started. A pair
        // reconnect is tried, limited by MAX_PAIR_RECONNECTS.
        if (bondState == BluetoothDevice.BOND_NONE && shouldBlockAutoReconnect(key)) {
            cancelBondingStuckWatch(key)
            schedulePairReconnectIfNeeded(mac)
        }
    }

    /** 主动查询系统 bond 状态，未收到广播时补记已绑定。 */
    internal fun noteAdapterBondIfNeeded(macKey: String) {
        // Idempotent: it does nothing once bindGotBonded is set, and nothing in skip mode. The
        // secretKey poll calls it every 400 ms, so a bond whose broadcast was missed is noticed
        // within one poll interval.
        val key = formatKey(macKey)
        if (!bindRequests.containsKey(key)) return
        if (skipSystemPairByMac[key] == true) return
        if (bindGotBonded.contains(key)) return
        if (!NativeBondHelper.isSystemBonded(key)) return
        bindGotBonded.add(key)
        bindSawBonding.add(key)
        bindLastBondState[key] = BluetoothDevice.BOND_BONDED
        logFile(
            "#BindRequest.BondState.poll >> mac=$key,state=${BluetoothDevice.BOND_BONDED},adapterState=${NativeBondHelper.currentBondState(key)},note=bondedList_or_getBondState",
        )
        emitBondState(key, BluetoothDevice.BOND_BONDED)
        cancelPairReconnect(key)
        armPostBondSecretDeadline(key)
        // The reaction depends on whether the link is still up: an active link goes through the
        // same restart decision as a broadcast, while a link that is down is started again in SKIP
        // mode.
        bindRequests[key]?.let { info ->
            if (isBindLinkActive(key, info.macAddress)) {
                maybeRestartConnectAfterBond(key)
            } else {
                logFile("#BindRequest.Bonded.pollStartConnect >> mac=$key,note=gattDownAfterPair")
                NativeSyncHandler.startConnect(info, NativeBondHelper.BondPrepareMode.SKIP)
                startSecretKeyPoll(key, info.macAddress)
            }
        }
    }

    /**
     * The event is sent on the main thread through runMainThread. Without a sink, only the latest
     * state is kept, and onListen flushes it.
     */
    private fun emitBondState(macKey: String, bondState: Int) {
        val payload = mapOf("bondState" to bondState)
        NativeResponse(
            mac = StringUtils.parseMac(macKey),
            type = NativeDataType.BondState.type,
            data = gson.toJson(payload),
        ).apply { runMainThread { toJson().also { payloadJson ->
            eventSink?.let { sink ->
                pendingBondStateCallback = null
                sink.success(payloadJson)
            } ?: run {
                pendingBondStateCallback = payloadJson
                logFile("#BindRequest.BondState.pending >> mac=$macKey,state=$bondState")
            }
        } } }
    }

    /**
     * The state recorded by this handler is checked first. Only when that state is not active is
     * the SDK asked; an SDK exception counts as not active.
     */
    private fun isBindLinkActive(macKey: String, sdkMac: String): Boolean {
        val handlerState = bindConnectState[macKey]
        if (handlerState == BTConnectState.Connecting
            || handlerState == BTConnectState.GattConnected
            || handlerState == BTConnectState.ConnectSuccess) {
            return true
        }
        val sdkState = try {
            AHDevicePlugin.getInstance().checkConnectState(sdkMac)
        } catch (_: Exception) {
            null
        }
        return sdkState == BTConnectState.Connecting
            || sdkState == BTConnectState.GattConnected
            || sdkState == BTConnectState.ConnectSuccess
    }

    /** 配对完成后：无 secretKey 时按状态决定握手重试、等待，或观察后重启卡住的 GATT。 */
    private fun maybeRestartConnectAfterBond(macKey: String) {
        val info = bindRequests[macKey] ?: return
        if (tryCompleteFromSdkSecretKey(info.macAddress)) {
            logFile("#BindRequest.Bonded.RestartSkip >> mac=$macKey,reason=secretKeyReady")
            return
        }
        startSecretKeyPoll(macKey, info.macAddress)
        val state = bindConnectState[macKey]
        if (bindGotBonded.contains(macKey) && !handshakeRetried.contains(macKey) && bindConnectSuccessWhileBonding.contains(macKey)) {
            if (state != BTConnectState.GattConnected && state != BTConnectState.ConnectSuccess) {
                logFile("#BindRequest.Bonded.RestartSkip >> mac=$macKey,reason=waitConnectSuccess,state=$state")
                return
            }
            scheduleHandshakeRetry(macKey, info.macAddress)
            logFile("#BindRequest.Bonded.HandshakeRetry >> mac=$macKey,state=$state,note=pairJustDone_firstEcdhOftenSilent")
            return
        }
        if (bindGotBonded.contains(macKey) && !bindConnectSuccessWhileBonding.contains(macKey)) {
            logFile("#BindRequest.Bonded.RestartSkip >> mac=$macKey,reason=waitSdkHandshakeAfterBond,state=$state")
            return
        }
        if (state == BTConnectState.ConnectSuccess) {
            logFile("#BindRequest.Bonded.RestartSkip >> mac=$macKey,reason=alreadySuccess")
            return
        }
        if (state != BTConnectState.GattConnected) {
            logFile("#BindRequest.Bonded.RestartSkip >> mac=$macKey,reason=notStuckGatt,state=$state")
            return
        }
        val rescheduled = bondRestartScheduled.getOrPut(macKey) { AtomicBoolean(false) }
        // compareAndSet lets only the first caller arm the observe window. Both the broadcast path
        // and noteAdapterBondIfNeeded can reach this point.
        if (!rescheduled.compareAndSet(false, true)) return
        logFile("#BindRequest.Bonded.KeepGatt >> mac=$macKey,state=$state,observeMs=$BOND_RESTART_OBSERVE_MS")
        // When the window ends, nothing happens unless the round is still open, no key has
        // arrived, and the state is still exactly GattConnected. Only then does the restart run.
        val observeRunnable = Runnable {
            bondRestartObserveRunnables.remove(macKey)
            if (!bindRequests.containsKey(macKey)) return@Runnable
            if (tryCompleteFromSdkSecretKey(info.macAddress)) {
                logFile("#BindRequest.Bonded.RestartSkip >> mac=$macKey,reason=secretKeyAfterObserve")
                return@Runnable
            }
            val currentState = bindConnectState[macKey]
            if (currentState == BTConnectState.ConnectSuccess) {
                logFile("#BindRequest.Bonded.RestartSkip >> mac=$macKey,reason=alreadySuccess")
                return@Runnable
            }
            if (currentState != BTConnectState.GattConnected) {
                logFile("#BindRequest.Bonded.RestartSkip >> mac=$macKey,reason=notStuckGatt,state=$currentState")
                return@Runnable
            }
            performBondedRestart(macKey, info)
        }
        bondRestartObserveRunnables[macKey] = observeRunnable
        mainHandler.postDelayed(observeRunnable, BOND_RESTART_OBSERVE_MS)
    }

    /** 保活窗口内未收到 secretKey 且仍卡 gattConnected → 先 stopConnect 再 startConnect 重启 GATT。*/
    private fun performBondedRestart(macKey: String, info: BTDeviceInfo) {
        // The two delayed steps are not stored in any map, so clearBindLocal cannot cancel them.
        // Each step instead rechecks that the round is open and that no key has arrived. A failed
        // startConnect ends the round with CODE_FAIL.
        val rescheduled = bondRestartScheduled.getOrPut(macKey) { AtomicBoolean(false) }
        rescheduled.set(true)
        logFile("#BindRequest.Bonded.RestartConnect >> mac=$macKey,prevState=${bindConnectState[macKey]},delayMs=$BOND_RESTART_DELAY_MS,settleMs=$BOND_RESTART_STOP_SETTLE_MS,reason=stuckGattAfterObserve")
        mainHandler.postDelayed({
            if (!bindRequests.containsKey(macKey)) return@postDelayed
            if (tryCompleteFromSdkSecretKey(info.macAddress)) return@postDelayed
            NativeSyncHandler.stopConnect(info, reason = "BondedRestart")
            mainHandler.postDelayed({
                if (!bindRequests.containsKey(macKey)) return@postDelayed
                if (tryCompleteFromSdkSecretKey(info.macAddress)) return@postDelayed
                val started = NativeSyncHandler.startConnect(info, NativeBondHelper.BondPrepareMode.SKIP)
                logFile("#BindRequest.Bonded.RestartDone >> mac=$macKey,started=$started")
                if (started) {
                    startSecretKeyPoll(macKey, info.macAddress)
                } else {
                    val removed = bindRequests.remove(macKey)
                    clearBindLocal(macKey)
                    if (removed != null) {
                        callbackBindResult(removed, false, CODE_FAIL, null)
                    }
                }
            }, BOND_RESTART_STOP_SETTLE_MS)
        }, BOND_RESTART_DELAY_MS)
    }

    /** 延时后仍无 secretKey 则以 keepService 方式重试一次握手。 */
    private fun scheduleHandshakeRetry(macKey: String, sdkMac: String) {
        // Any pending retry is replaced, so repeated triggers push the 2 s delay back. Because
        // handshakeRetried is checked when the runnable fires, the keepService handshake runs at
        // most once per round.
        cancelHandshakeRetry(macKey)
        logFile("#BindRequest.HandshakeRetry.arm >> mac=$macKey,ms=$SECRET_KEY_HANDSHAKE_RETRY_MS")
        val runnable = Runnable {
            handshakeRetryRunnables.remove(macKey)
            if (!bindRequests.containsKey(macKey)) return@Runnable
            if (tryCompleteFromSdkSecretKey(sdkMac)) return@Runnable
            if (handshakeRetried.contains(macKey)) {
                logFile("#BindRequest.HandshakeRetry.skip >> mac=$macKey,reason=alreadyRetried")
                return@Runnable
            }
            handshakeRetried.add(macKey)
            logFile("#BindRequest.HandshakeRetry >> mac=$macKey,reason=noSecretKey,mode=keepService")
            restartHandshakeKeepingService(macKey, sdkMac)
        }
        handshakeRetryRunnables[macKey] = runnable
        mainHandler.postDelayed(runnable, SECRET_KEY_HANDSHAKE_RETRY_MS)
    }

    private fun cancelHandshakeRetry(macKey: String) {
        handshakeRetryRunnables.remove(macKey)?.let { mainHandler.removeCallbacks(it) }
    }

    /** 新链接失败后以跳过配对的新 GATT 重连；次数用尽则判失败。 */
    private fun reconnectNewLinkIfTimedOut(macKey: String, sdkMac: String, state: BTConnectState) {
        // Example with MAX_NEW_LINK_TIMEOUT_RECONNECTS = 1: on the first timeout, attempts goes
        // from 0 to 1 and the link restarts; on the next timeout, 1 >= 1 and the bind fails.
        // Setting skipSystemPairByMac to true for the rest of the round switches off bond waiting,
        // the reconnect blocking and the bonding-stuck watch.
        if (newLinkRestartRunnables.containsKey(macKey)) {
            logFile("#BindRequest.ConnectFailure.ignore >> mac=$macKey,state=$state,reason=newLinkRestartPending")
            return
        }
        val attempts = newLinkTimeoutReconnects.getOrPut(macKey) { AtomicInteger(0) }
        val current = attempts.get()
        if (current >= MAX_NEW_LINK_TIMEOUT_RECONNECTS) {
            logFile("#BindRequest.Fail >> mac=$macKey,state=$state,reason=newLinkTimeoutExhausted,reconnects=$current")
            failBindWaitingSystemBond(macKey, "newLinkTimeoutExhausted")
            return
        }
        val next = attempts.incrementAndGet()
        skipSystemPairByMac[macKey] = true
        handshakeRetryInFlight.getOrPut(macKey) { AtomicBoolean(false) }.set(true)
        bindSawConnecting.remove(macKey)
        cancelNewLinkHandshake(macKey)
        logFile("#BindRequest.ConnectFailure.retry >> mac=$macKey,state=$state,action=skipPairNewGatt,attempt=$next/$MAX_NEW_LINK_TIMEOUT_RECONNECTS")
        restartSkipPairNewGatt(macKey, sdkMac, settleRetry = true)
    }

    /** 停止当前连接，延时后以跳过配对方式重新连接。*/
    private fun restartSkipPairNewGatt(macKey: String, sdkMac: String, settleRetry: Boolean) {
        // stopConnect runs at once, and the new connection starts NEW_LINK_RECONNECT_DELAY_MS
        // later. The pending runnable marks a restart as underway for reconnectNewLinkIfTimedOut.
        val info = bindRequests[macKey] ?: return
        cancelHandshakeRetry(macKey)
        logFile("#BindRequest.RestartConnect >> mac=$macKey,skipPair=true,delayMs=$NEW_LINK_RECONNECT_DELAY_MS")
        NativeSyncHandler.stopConnect(info, reason = "BindNewLinkTimeout")
        val runnable = Runnable {
            newLinkRestartRunnables.remove(macKey)
            finishSkipPairNewGatt(macKey, sdkMac, settleRetry)
        }
        newLinkRestartRunnables[macKey] = runnable
        mainHandler.postDelayed(runnable, NEW_LINK_RECONNECT_DELAY_MS)
    }

    /** startConnect 失败时可再延时重试一次，仍失败则判绑定失败。 */
    private fun finishSkipPairNewGatt(macKey: String, sdkMac: String, settleRetry: Boolean) {
        // A key that arrived during the delay ends the round before any new connection starts.
        // With settleRetry, startConnect gets two tries 1 s apart, and the second failure fails
        // the bind.
        val info = bindRequests[macKey] ?: return
        if (tryCompleteFromSdkSecretKey(sdkMac)) {
            handshakeRetryInFlight[macKey]?.set(false)
            return
        }
        val started = NativeSyncHandler.startConnect(info, NativeBondHelper.BondPrepareMode.SKIP)
        logFile("#BindRequest.RestartConnect.done >> mac=$macKey,started=$started,skipPair=true,keepExisting=false")
        if (started) {
            startSecretKeyPoll(macKey, sdkMac)
            return
        }
        if (settleRetry) {
            logFile("#BindRequest.RestartConnect.settleRetry >> mac=$macKey")
            handshakeRetryInFlight.getOrPut(macKey) { AtomicBoolean(false) }.set(true)
            val retry = Runnable {
                newLinkRestartRunnables.remove(macKey)
                finishSkipPairNewGatt(macKey, sdkMac, settleRetry = false)
            }
            newLinkRestartRunnables[macKey] = retry
            mainHandler.postDelayed(retry, NEW_LINK_SETTLE_RETRY_MS)
            return
        }
        handshakeRetryInFlight[macKey]?.set(false)
        logFile("#BindRequest.RestartConnect.fail >> mac=$macKey,reason=startConnectFailed")
        bindRequests.remove(macKey)
        clearBindLocal(macKey)
        callbackBindResult(info, false, CODE_FAIL, null)
    }

    private fun cancelNewLinkRestart(macKey: String) {
        newLinkRestartRunnables.remove(macKey)?.let { mainHandler.removeCallbacks(it) }
    }

    /** 新链接建立后限时等待 secretKey；窗口结束时若已断开则重连，否则继续轮询。*/
    private fun armNewLinkHandshakeWindow(macKey: String, sdkMac: String) {
        // When the window ends, a link that is still connecting or connected just keeps being
        // polled. A state that is missing or down is passed on as a failure to
        // reconnectNewLinkIfTimedOut.
        if (newLinkHandshakeRunnables.containsKey(macKey)) return
        handshakeRetryInFlight.getOrPut(macKey) { AtomicBoolean(false) }.set(true)
        logFile("#BindRequest.NewLink.Handshake.arm >> mac=$macKey,ms=$NEW_LINK_HANDSHAKE_MS,note=notify_mtu_db_cb")
        val runnable = Runnable {
            newLinkHandshakeRunnables.remove(macKey)
            if (!bindRequests.containsKey(macKey)) return@Runnable
            if (tryCompleteFromSdkSecretKey(sdkMac)) return@Runnable
            handshakeRetryInFlight[macKey]?.set(false)
            val state = bindConnectState[macKey]
            if (state == BTConnectState.Connecting || state == BTConnectState.GattConnected
                || state == BTConnectState.ConnectSuccess) {
                logFile("#BindRequest.NewLink.Handshake.end >> mac=$macKey,state=$state,note=keepPollWaitCb")
                startSecretKeyPoll(macKey, sdkMac)
                return@Runnable
            }
            logFile("#BindRequest.NewLink.Handshake.end >> mac=$macKey,state=$state,note=timeoutAfterHandshakeWindow")
            reconnectNewLinkIfTimedOut(macKey, sdkMac, state ?: BTConnectState.ConnectFailure)
        }
        newLinkHandshakeRunnables[macKey] = runnable
        mainHandler.postDelayed(runnable, NEW_LINK_HANDSHAKE_MS)
    }

    private fun cancelNewLinkHandshake(macKey: String) {
        newLinkHandshakeRunnables.remove(macKey)?.let { mainHandler.removeCallbacks(it) }
    }

    /**
     * Example: attempts are 0, so the first reconnect runs after 2 s and attempts becomes 1. A
     * second disconnect gives attempts 2. The next call sees 2 >= MAX_PAIR_RECONNECTS and fails
     * the bind. A bond already under way only arms the stuck watch.
     */
    fun schedulePairReconnectIfNeeded(mac: String) {
        val key = formatKey(mac)
        val info = bindRequests[key] ?: return
        noteAdapterBondIfNeeded(key)
        if (skipSystemPairByMac[key] == true) return
        if (bindGotBonded.contains(key)) return
        if (bindLastBondState[key] == BluetoothDevice.BOND_BONDING) {
            /** 仍在系统配对中：不补连，只监视是否卡住。*/
            logFile("#BindRequest.PairReconnect.skip >> mac=$key,reason=stillBonding")
            armBondingStuckWatch(key)
            return
        }
        if (pairReconnectRunnables.containsKey(key)) return
        val attempts = bindPairReconnectAttempts.getOrPut(key) { AtomicInteger(0) }
        if (attempts.get() >= MAX_PAIR_RECONNECTS) {
            logFile("#BindRequest.PairReconnect.fail >> mac=$key,reason=maxAttempts,attempts=${attempts.get()}")
            failBindWaitingSystemBond(key, "pairReconnectMaxAttempts")
            return
        }
        logFile("#BindRequest.PairReconnect.arm >> mac=$key,delayMs=$PAIR_RECONNECT_DELAY_MS,attempt=${attempts.get() + 1}")
        val runnable = Runnable {
            pairReconnectRunnables.remove(key)
            if (!bindRequests.containsKey(key) || bindGotBonded.contains(key)) return@Runnable
            if (isBindLinkActive(key, info.macAddress)) {
                logFile("#BindRequest.PairReconnect.skip >> mac=$key,reason=linkActive")
                return@Runnable
            }
            val attempt = attempts.incrementAndGet()
            logFile("#BindRequest.PairReconnect >> mac=$key,attempt=$attempt")
            NativeSyncHandler.startConnect(info, NativeBondHelper.BondPrepareMode.SKIP)
            startSecretKeyPoll(key, info.macAddress)
            if (attempt >= MAX_PAIR_RECONNECTS) {
                logFile("#BindRequest.PairReconnect.lastAttempt >> mac=$key,attempts=$attempt,note=nextDisconnectOrDeadlineFails")
            }
        }
        pairReconnectRunnables[key] = runnable
        mainHandler.postDelayed(runnable, PAIR_RECONNECT_DELAY_MS)
    }

    /** 判绑定失败、回调结果并断开连接。*/
    private fun failBindWaitingSystemBond(macKey: String, reason: String) {
        // The result is reported before stopConnect. The elvis return makes repeated failure
        // triggers report only once.
        val info = bindRequests.remove(macKey) ?: return
        clearBindLocal(macKey)
        logFile("#BindRequest.Fail >> mac=$macKey,reason=$reason,note=waitSystemBond")
        callbackBindResult(info, false, CODE_FAIL, null)
        NativeSyncHandler.stopConnect(info, reason = "bindPairFail.$reason")
    }

    /** 停留在 bonding 超过 [BONDING_STUCK_MS] 则判失败。*/
    private fun armBondingStuckWatch(macKey: String) {
        // Armed once per key and never extended. When it fires 60 s later, it fails the bind only
        // if the last recorded bond state is still BOND_BONDING and no bond was recorded.
        if (skipSystemPairByMac[macKey] == true) return
        if (bindGotBonded.contains(macKey) || !bindRequests.containsKey(macKey)) return
        if (bondingStuckRunnables.containsKey(macKey)) return
        logFile("#BindRequest.BondingWatch.arm >> mac=$macKey,ms=$BONDING_STUCK_MS")
        val runnable = Runnable {
            bondingStuckRunnables.remove(macKey)
            if (!bindRequests.containsKey(macKey) || bindGotBonded.contains(macKey)) return@Runnable
            if (bindLastBondState[macKey] != BluetoothDevice.BOND_BONDING) return@Runnable
            failBindWaitingSystemBond(macKey, "bondingStuck")
        }
        bondingStuckRunnables[macKey] = runnable
        mainHandler.postDelayed(runnable, BONDING_STUCK_MS)
    }

    private fun cancelBondingStuckWatch(macKey: String) {
        bondingStuckRunnables.remove(macKey)?.let { mainHandler.removeCallbacks(it) }
    }

    /** 超过 [BIND_STEP2_DEADLINE_MS] 仍无 secretKey 则判失败。 */
    private fun armBindStep2Deadline(macKey: String) {
        // Re-arming cancels the previous timer, so each call restarts the full 120 s. A key that
        // exists when the timer fires still counts as success.
        cancelBindStep2Deadline(macKey)
        logFile("#BindRequest.Step2Deadline.arm >> mac=$macKey,ms=$BIND_STEP2_DEADLINE_MS")
        val runnable = Runnable {
            bindStep2DeadlineRunnables.remove(macKey)
            if (!bindRequests.containsKey(macKey)) return@Runnable
            val info = bindRequests[macKey] ?: return@Runnable
            if (tryCompleteFromSdkSecretKey(info.macAddress)) return@Runnable
            failBindWaitingSystemBond(macKey, "step2Deadline")
        }
        bindStep2DeadlineRunnables[macKey] = runnable
        mainHandler.postDelayed(runnable, BIND_STEP2_DEADLINE_MS)
    }

    private fun cancelBindStep2Deadline(macKey: String) {
        bindStep2DeadlineRunnables.remove(macKey)?.let { mainHandler.removeCallbacks(it) }
    }

    /**
     * The first bonded signal starts the 35 s timer; later signals from broadcast or polling do
     * not extend it. This timer runs alongside the step-2 deadline, and whichever fires first with
     * no key fails the round.
     */
    private fun armPostBondSecretDeadline(macKey: String) {
        if (postBondSecretDeadlineRunnables.containsKey(macKey)) return
        if (!bindRequests.containsKey(macKey)) return
        logFile("#BindRequest.PostBondDeadline.arm >> mac=$macKey,ms=$POST_BOND_SECRET_DEADLINE_MS")
        val runnable = Runnable {
            postBondSecretDeadlineRunnables.remove(macKey)
            if (!bindRequests.containsKey(macKey)) return@Runnable
            val info = bindRequests[macKey] ?: return@Runnable
            if (tryCompleteFromSdkSecretKey(info.macAddress)) return@Runnable
            failBindWaitingSystemBond(macKey, "postBondNoSecretKey")
        }
        postBondSecretDeadlineRunnables[macKey] = runnable
        mainHandler.postDelayed(runnable, POST_BOND_SECRET_DEADLINE_MS)
    }

    private fun cancelPostBondSecretDeadline(macKey: String) {
        postBondSecretDeadlineRunnables.remove(macKey)?.let { mainHandler.removeCallbacks(it) }
    }

    private fun cancelPairReconnect(macKey: String) {
        pairReconnectRunnables.remove(macKey)?.let { mainHandler.removeCallbacks(it) }
    }

    /** 以 keepService 方式重连重试握手；未能进入连接时恢复自动重连。*/
    private fun restartHandshakeKeepingService(macKey: String, sdkMac: String) {
        // Sets the in-flight flag and clears bindSawConnecting before reconnecting. That way the
        // watch below can tell whether the reconnect actually reached Connecting or GattConnected.
        val info = bindRequests[macKey] ?: return
        handshakeRetryInFlight.getOrPut(macKey) { AtomicBoolean(false) }.set(true)
        bindSawConnecting.remove(macKey)
        cancelBondRestartObserve(macKey)
        cancelNewLinkHandshake(macKey)
        logFile("#BindRequest.RestartHandshake >> mac=$macKey,mode=keepService")
        val started = NativeSyncHandler.reconnectBindKeepingService(macKey, info)
        logFile("#BindRequest.RestartHandshake.done >> mac=$macKey,started=$started")
        if (started) {
            startSecretKeyPoll(macKey, sdkMac)
            /** [KEEP_SERVICE_WATCH_MS] 后仍未进入连接则恢复自动重连。 */
            mainHandler.postDelayed({
                if (!bindRequests.containsKey(macKey)) return@postDelayed
                if (tryCompleteFromSdkSecretKey(sdkMac)) return@postDelayed
                if (bindSawConnecting.contains(macKey)) return@postDelayed
                val sdkState = NativeSyncHandler.checkConnectState(sdkMac)
                if (sdkState == BTConnectState.Connecting || sdkState == BTConnectState.GattConnected) {
                    logFile("#BindRequest.RestartHandshake.watchSkip >> mac=$macKey,sdkState=$sdkState")
                    return@postDelayed
                }
                logFile("#BindRequest.RestartHandshake.fallback >> mac=$macKey,reason=noConnecting,sdkState=$sdkState,mode=resumeAutoConnect")
                handshakeRetryInFlight[macKey]?.set(false)
                NativeSyncHandler.resumeAutoConnect(reason = "bindKeepService.fallback")
            }, KEEP_SERVICE_WATCH_MS)
            return
        }
        logFile("#BindRequest.RestartHandshake.fallback >> mac=$macKey,reason=keepServiceFailed")
        handshakeRetryInFlight[macKey]?.set(false)
        NativeSyncHandler.resumeAutoConnect(reason = "bindKeepService.failed")
    }

    /**
     * One poll per key. The first check runs 400 ms after start, and the runnable reposts itself
     * until the round ends or a key is found. Each tick also calls noteAdapterBondIfNeeded, so a
     * missed bond gets picked up.
     */
    private fun startSecretKeyPoll(macKey: String, sdkMac: String) {
        if (secretKeyPollRunnables.containsKey(macKey)) return
        logFile("#BindRequest.SecretKeyPoll.Start >> mac=$macKey,intervalMs=$SECRET_KEY_POLL_MS")
        val runnable = object : Runnable {
            override fun run() {
                if (!bindRequests.containsKey(macKey)) {
                    secretKeyPollRunnables.remove(macKey)
                    return
                }
                if (tryCompleteFromSdkSecretKey(sdkMac)) {
                    secretKeyPollRunnables.remove(macKey)
                    return
                }
                noteAdapterBondIfNeeded(macKey)
                mainHandler.postDelayed(this, SECRET_KEY_POLL_MS)
            }
        }
        secretKeyPollRunnables[macKey] = runnable
        mainHandler.postDelayed(runnable, SECRET_KEY_POLL_MS)
    }

    private fun cancelSecretKeyPoll(macKey: String) {
        secretKeyPollRunnables.remove(macKey)?.let { mainHandler.removeCallbacks(it) }
    }

    private fun cancelBondRestartObserve(macKey: String) {
        bondRestartObserveRunnables.remove(macKey)?.let { mainHandler.removeCallbacks(it) }
    }

    /** bind 每轮独立：清掉所有 per-mac 残留状态与 pending runnable。*/
    private fun clearBindLocal(macKey: String) {
        cancelSecretKeyPoll(macKey)
        cancelBondRestartObserve(macKey)
        cancelHandshakeRetry(macKey)
        cancelPairReconnect(macKey)
        cancelNewLinkRestart(macKey)
        cancelNewLinkHandshake(macKey)
        cancelBondingStuckWatch(macKey)
        cancelBindStep2Deadline(macKey)
        cancelPostBondSecretDeadline(macKey)
        bindConnectState.remove(macKey)
        bondRestartScheduled.remove(macKey)
        handshakeRetryInFlight.remove(macKey)
        bindSawBonding.remove(macKey)
        bindGotBonded.remove(macKey)
        bindConnectSuccessWhileBonding.remove(macKey)
        bindSawConnecting.remove(macKey)
        handshakeRetried.remove(macKey)
        newLinkTimeoutReconnects.remove(macKey)
        skipSystemPairByMac.remove(macKey)
        bindPairReconnectAttempts.remove(macKey)
        bindLastBondState.remove(macKey)
    }

    /** 回调绑定结果；失败时移除系统配对。*/
    private fun callbackBindResult(info: BTDeviceInfo, success: Boolean, code: Int, deviceInfo: NativeDeviceInfo?) {
        formatKey(info.macAddress)
        if (!success) {
            removeSystemBondAfterBindFail(info, code)
        }
        val device = toBleDevice(info, deviceInfo)
        val payload = mapOf(
            "state" to success,
            "code" to code,
            "device" to device.toJson(),
        )
        NativeResponse(
            mac = StringUtils.parseMac(info.macAddress),
            type = NativeDataType.BindResult.type,
            data = gson.toJson(payload),
        ).apply { runMainThread { emitBindCallback(toJson(), success) } }
    }

    /** 无监听时缓存结果，待 onListen 后补发。*/
    internal fun emitBindCallback(payload: Map<String, Any>, isSuccess: Boolean) {
        val sink = eventSink
        if (sink != null) {
            pendingBindCallback = null
            pendingBindSuccess = false
            sink.success(payload)
        } else {
            pendingBindCallback = payload
            pendingBindSuccess = isSuccess
            logFile("#BindRequest.Result.pending >> no event handler,cached=true,success=$isSuccess")
        }
    }

    /**
     * Does nothing unless both a cached state and a sink exist, so it is safe to call from
     * onListen on every attach.
     */
    private fun flushPendingBondStateCallback() {
        val pending = pendingBondStateCallback ?: return
        val sink = eventSink ?: return
        pendingBondStateCallback = null
        logFile("#BindRequest.BondState.flushPending >> $pending")
        sink.success(pending)
    }

    /**
     * The cache is cleared before sending, so the same result is never sent twice.
     */
    private fun flushPendingBindCallback() {
        val pending = pendingBindCallback ?: return
        val sink = eventSink ?: return
        pendingBindCallback = null
        pendingBindSuccess = false
        // The payload carries the device secretKey, so only its keys are logged.
        logFile("#BindRequest.Result.flushPending >> keys=${pending.keys}")
        sink.success(pending)
    }

    /** 移除 mac 与（不同的）broadcastID 对应的系统配对。 */
    private fun removeSystemBondAfterBindFail(info: BTDeviceInfo, code: Int) {
        val macAddress = info.macAddress ?: return
        val removed = NativeBondHelper.removeBondForMac(macAddress)
        var removedBid = false
        val broadcastID = info.broadcastID?.takeIf { !it.isBlank() }
        if (broadcastID != null && !StringUtils.isEqualMac(broadcastID, macAddress)) {
            removedBid = NativeBondHelper.removeBondForMac(broadcastID)
        }
        logFile("#BindRequest.RemoveBond >> mac=${formatKey(macAddress)},code=$code,removed=$removed,removedBid=$removedBid")
    }

    /**
     * Values reported by the device are preferred and the request's own values are fallbacks. On
     * failure deviceInfo is null, so secretKey, battery and firmware come from the BTDeviceInfo or
     * become empty.
     */
    private fun toBleDevice(info: BTDeviceInfo, deviceInfo: NativeDeviceInfo?): NativeBleDevice =
        NativeBleDevice(
            name = StringUtils.normalizeBleDeviceName(info.deviceName),
            mac = StringUtils.parseMac(info.macAddress),
            firmwareVersion = deviceInfo?.version ?: info.firmwareVersion ?: "",
            hardwareVersion = info.hardwareVersion ?: "",
            battery = deviceInfo?.battery ?: info.battery,
            model = "",
            deviceUser = info.deviceUserNumber,
            deviceType = info.deviceType.toString(),
            secretKey = deviceInfo?.secretKey ?: info.secretKey ?: "",
        )
}
