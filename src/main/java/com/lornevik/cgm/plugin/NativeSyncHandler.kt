/*
 * Bridges a BLE device SDK's auto-connect sync to a Flutter event channel: connection states,
 * device info and data from the SDK listener are moved to the main thread and sent to Dart as JSON
 * messages through the sink set in onListen. Device-info and sync events that must outlive the
 * live message are also kept in two insertion-ordered maps, saved to SharedPreferences after a 400
 * ms debounce, and pulled and acknowledged by Dart. Around auto-connect it keeps per-mac-key sets
 * and delayed main-thread runnables for bond-first connecting, unbonded probing, bond-lost
 * confirmation, clean reconnect after bonding, handshake-stall watchdogs and keep-alive
 * reconnects, and each of these asks a policy object before acting. On most paths
 * markIntentionalStopAutoConnect runs just before stopAutoConnect, so keep-alive and stall logic
 * ignore the resulting drop for one second.
 */
package com.lornevik.cgm.plugin

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pridevan.plugin.ble.AHDevicePlugin
import com.pridevan.plugin.ble.OnSyncingListener
import com.pridevan.plugin.ble.data.BTConnectState
import com.pridevan.plugin.ble.data.BTDeviceInfo
import com.pridevan.plugin.ble.data.BTDeviceSyncSetting
import com.pridevan.plugin.ble.data.BTManagerStatus
import com.pridevan.plugin.ble.data.IDeviceData
import com.pridevan.plugin.ble.data.cgm.AHCGMHistory
import com.pridevan.plugin.ble.data.cgm.AHCGMSetting
import com.pridevan.plugin.ble.link.gatt.IBGattUtils
import com.google.gson.Gson
import com.lornevik.cgm.app.AppHolder
import com.lornevik.cgm.app.ForegroundCheck
import com.lornevik.cgm.plugin.model.BloodSugarData
import com.lornevik.cgm.plugin.model.HfSamplingBatch
import com.lornevik.cgm.plugin.model.HistorySummary
import com.lornevik.cgm.plugin.model.NativeDeviceInfo
import com.lornevik.cgm.plugin.model.NativeSetResponse
import com.lornevik.cgm.plugin.sync.LinkPhase
import com.lornevik.cgm.plugin.sync.LinkSessionManager
import com.lornevik.cgm.plugin.sync.SyncSessionManager
import com.lornevik.cgm.plugin.sync.policy.BondLostPolicy
import com.lornevik.cgm.plugin.sync.policy.KeepAlivePolicy
import com.lornevik.cgm.plugin.sync.policy.UnbondedProbePolicy
import com.lornevik.cgm.service.BleForegroundServiceController
import com.lornevik.cgm.utils.SecureLog
import com.lornevik.cgm.utils.StringUtils
import io.flutter.plugin.common.EventChannel
import org.joda.time.DateTimeUtils
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.suspendCoroutine

/**
 * A singleton, so every field below is process-wide and shared by all callers; the StreamHandler
 * side holds the one Dart sink, and every delayed runnable below runs on the main looper through
 * mainHandler.
 */
object NativeSyncHandler : NativeEventHandler(), EventChannel.StreamHandler {

    /**
     * Null until Dart listens and again after cancel; every send uses ?. so live messages sent
     * with no listener are lost, which is why events that need delivery also go into the pending
     * maps.
     */
    private var eventSink: EventChannel.EventSink? = null

    private var indexOfHistory = 0

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * All debounce, watchdog, confirm and retry runnables are posted here, so they run on the main
     * thread; removeCallbacks needs the same Runnable instance, which is why those runnables are
     * kept in fields and maps.
     */
    var mainHandler = Handler(Looper.getMainLooper())

    // ==================== 待确认事件缓存 ====================

    private const val pendingPrefName = "native_sync_cache"
    private const val pendingDeviceInfoKey = "pending_device_info"
    private const val pendingSyncEventKey = "pending_sync_events"
    private const val pendingScopeMacKey = "pending_sync_scope_mac"
    /**
     * Cache changes less than 400 ms apart collapse into a single SharedPreferences write.
     */
    private const val PENDING_PERSIST_DEBOUNCE_MS = 400L

    /**
     * Set before loading starts, so a load that throws part way is not retried on later calls;
     * entries read before the error stay in memory.
     */
    private var pendingLoaded = false

    /**
     * True while pendingPersistRunnable is posted, letting schedulePersistPending remove the
     * earlier post before posting again.
     */
    @Volatile
    private var pendingPersistScheduled = false

    /** Device info events per mac key, kept until Dart acknowledges them. */
    private val pendingDeviceInfoMap: MutableMap<String, String> = LinkedHashMap()

    /** Sync events per event id, kept until Dart acknowledges them. */
    private val pendingSyncEventMap: MutableMap<String, String> = LinkedHashMap()

    /**
     * One shared instance, so each removeCallbacks in schedulePersistPending and
     * flushPendingPersist cancels exactly the queued write.
     */
    private val pendingPersistRunnable = Runnable { persistPendingNow() }

    /**
     * Loads the cache if needed and writes any queued change first, so memory and disk agree when
     * Dart reads. Each stored JSON string becomes a map with mac, type, data and eventTs; a string
     * that no longer parses is left out of the result but stays in the map. Pulling removes
     * nothing: an entry leaves only through ackPendingDeviceInfo.
     */
    fun pullPendingDeviceInfo(): List<Map<String, Any>> {
        ensurePendingLoaded()
        flushPendingPersist()
        val list = ArrayList<MutableMap<String, Any>>()
        for (raw in pendingDeviceInfoMap.values) {
            try {
                val obj = JSONObject(raw)
                list.add(
                    mutableMapOf<String, Any>(
                        "mac" to obj.optString("mac"),
                        "type" to obj.optString("type"),
                        "data" to obj.optString("data"),
                        "eventTs" to obj.optLong("eventTs"),
                    ),
                )
            } catch (e: Exception) {
            }
        }
        return list.sortedWith(NativeSyncHandlerPullPendingDeviceInfoComparator())
    }

    /**
     * The mac goes through formatKey, the same key cachePendingDeviceInfo stores under, so an ack
     * matches whichever mac form formats the same. A blank mac or unknown key returns false and
     * writes nothing; a removal is saved through the debounced write.
     */
    fun ackPendingDeviceInfo(mac: String): Boolean {
        if (mac.isBlank()) return false
        ensurePendingLoaded()
        val removed = pendingDeviceInfoMap.remove(formatKey(mac)) != null
        if (removed) {
            schedulePersistPending()
        }
        return removed
    }

    /**
     * Unlike the device-info pull, this also prunes first, so blood-sugar readings with zero time
     * and value, empty sampling batches and events for macs outside the current scope are deleted
     * before Dart sees them. As with device info, pulling does not remove entries; Dart must ack
     * each eventId.
     */
    fun pullPendingSyncEvents(): List<Map<String, Any>> {
        ensurePendingLoaded()
        flushPendingPersist()
        prunePendingSyncEvents()
        val list = ArrayList<MutableMap<String, Any>>()
        for (raw in pendingSyncEventMap.values) {
            try {
                val obj = JSONObject(raw)
                list.add(
                    mutableMapOf<String, Any>(
                        "eventId" to obj.optString("eventId"),
                        "mac" to obj.optString("mac"),
                        "type" to obj.optString("type"),
                        "data" to obj.optString("data"),
                        "eventTs" to obj.optLong("eventTs"),
                    ),
                )
            } catch (e: Exception) {
            }
        }
        return list.sortedWith(NativeSyncHandlerPullPendingSyncEventsComparator())
    }

    /**
     * Removes one event by its exact id (no formatKey here, since ids are stored as given) and
     * saves through the debounced write.
     */
    fun ackPendingSyncEvent(eventId: String): Boolean {
        if (eventId.isBlank()) return false
        ensurePendingLoaded()
        val removed = pendingSyncEventMap.remove(eventId) != null
        if (removed) {
            schedulePersistPending()
        }
        return removed
    }

    /**
     * Blank ids are skipped and an id listed twice is counted once, because the second remove
     * finds nothing. Any removal is written at once instead of debounced. Example: ids [a, a, ""]
     * with a cached return 1.
     */
    fun ackPendingSyncEvents(eventIds: List<String>): Int {
        if (eventIds.isEmpty()) return 0
        ensurePendingLoaded()
        var removed = 0
        for (eventId in eventIds) {
            if (!eventId.isBlank() && pendingSyncEventMap.remove(eventId) != null) {
                removed++
            }
        }
        if (removed > 0) {
            flushPendingPersist()
        }
        return removed
    }

    /**
     * One entry per formatted mac key, so a newer info for the same device replaces the older one.
     * eventTs is the wall-clock time of caching, not of the reading, and data is the Gson JSON of
     * the info.
     */
    fun cachePendingDeviceInfo(mac: String, info: NativeDeviceInfo) {
        ensurePendingLoaded()
        val obj = JSONObject()
        obj.put("mac", mac)
        obj.put("type", NativeDataType.DeviceInfo.type)
        obj.put("data", Gson().toJson(info))
        obj.put("eventTs", System.currentTimeMillis())
        pendingDeviceInfoMap[formatKey(mac)] = obj.toString()
        schedulePersistPending()
    }

    /**
     * Filtered events are dropped and logged instead of stored. The map is keyed by eventId, so
     * re-caching an event with the same id overwrites the earlier copy and Dart sees it once.
     */
    private fun cachePendingSyncEvent(mac: String, type: String, data: String, eventId: String) {
        ensurePendingLoaded()
        val macKey = formatKey(mac)
        if (shouldDropPendingSyncEvent(macKey, type, data, eventId)) {
            logFile("#Native.PendingSyncEvent.Drop >> mac=$macKey,type=$type,eventId=$eventId")
            return
        }
        // Runs only after the drop check, so an event for a mac outside the current scope cannot
        // put its own mac into scope.
        updatePendingScopeMac(macKey)
        val obj = JSONObject()
        obj.put("eventId", eventId)
        obj.put("mac", macKey)
        obj.put("type", type)
        obj.put("data", data)
        obj.put("eventTs", System.currentTimeMillis())
        pendingSyncEventMap[eventId] = obj.toString()
        schedulePersistPending()
    }

    /**
     * The id comes only from mac, type, utc and srcValue, so the same reading emitted twice gets
     * the same id and replaces its cached copy. When utc and srcValue both print as 0 the id ends
     * in |0|0, which shouldDropPendingSyncEvent rejects.
     */
    fun buildBloodSugarEventId(mac: String, data: BloodSugarData): String {
        return "$mac|${NativeDataType.BloodSugar.type}|${data.utc}|${data.srcValue}"
    }

    /**
     * A batch without points gets an id ending in |empty, which is always dropped. Otherwise, for
     * example, first utc 100, last utc 160, 3 points and intervalSec 30 give
     * mac|type|100|160|3|30, so a resent identical batch reuses its id.
     */
    fun buildHfSamplingBatchEventId(mac: String, batch: HfSamplingBatch): String {
        if (batch.points.isEmpty()) {
            return "$mac|${NativeDataType.HfSampling.type}|empty"
        }
        val firstUtc = batch.points.first().utc
        val lastUtc = batch.points.last().utc
        return "$mac|${NativeDataType.HfSampling.type}|$firstUtc|$lastUtc|${batch.points.size}|${batch.intervalSec}"
    }

    /**
     * Caches under key, the mac form used for pending storage, then sends the live message under
     * deviceMacText with the same eventId, so Dart can ack the cached copy once it has handled the
     * live one. The live message is sent even if the cache step dropped the event.
     */
    fun emitPendingSyncEvent(
        deviceMacText: String,
        key: String,
        type: NativeDataType,
        dataJson: String,
        eventId: String,
        model: Any?,
    ) {
        cachePendingSyncEvent(key, type.type, dataJson, eventId)
        notifyDataChanged(deviceMacText, model, type, eventId)
    }

    /**
     * The current time in the id makes each call unique, so history summaries never replace one
     * another in the pending map even when count repeats.
     */
    fun buildHistoryEventId(mac: String, data: HistorySummary): String {
        return "$mac|${NativeDataType.HistoryData.type}|${data.count}|${System.currentTimeMillis()}"
    }

    /**
     * Reads both JSON arrays once per process. Device-info entries without mac and event entries
     * without eventId are skipped; a parse error ends the load quietly. Pruning runs afterwards
     * even when the load failed, so events stored for a mac no longer in scope are removed at
     * startup.
     */
    private fun ensurePendingLoaded() {
        if (pendingLoaded) return
        pendingLoaded = true
        try {
            val prefs: SharedPreferences =
                AppHolder.context.getSharedPreferences(pendingPrefName, Context.MODE_PRIVATE)
            val deviceInfoRaw = prefs.getString(pendingDeviceInfoKey, null)
            if (!deviceInfoRaw.isNullOrEmpty()) {
                val array = JSONArray(deviceInfoRaw)
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i) ?: continue
                    val mac = obj.optString("mac")
                    if (mac.isNotEmpty()) {
                        pendingDeviceInfoMap[formatKey(mac)] = obj.toString()
                    }
                }
            }
            val syncEventRaw = prefs.getString(pendingSyncEventKey, null)
            if (!syncEventRaw.isNullOrEmpty()) {
                val array = JSONArray(syncEventRaw)
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i) ?: continue
                    val eventId = obj.optString("eventId")
                    if (eventId.isNotEmpty()) {
                        pendingSyncEventMap[eventId] = obj.toString()
                    }
                }
            }
        } catch (e: Exception) {
        }
        prunePendingSyncEvents()
    }

    /**
     * Records the newest mac that emitted or connected; apply writes asynchronously. Blank keys
     * leave the stored scope unchanged.
     */
    private fun updatePendingScopeMac(macKey: String) {
        if (macKey.isBlank()) return
        AppHolder.context.getSharedPreferences(pendingPrefName, Context.MODE_PRIVATE).edit()
            .putString(pendingScopeMacKey, macKey).apply()
    }

    /** Mac keys whose pending sync events are kept: connected devices plus the last scoped mac. */
    private fun pendingScopeMacKeys(): Set<String> {
        // If nothing is cached and no scope mac was ever stored, the set is empty and
        // shouldDropPendingSyncEvent keeps every mac.
        val keys = connectedDeviceMacKeys().toMutableSet()
        val scoped = AppHolder.context.getSharedPreferences(pendingPrefName, Context.MODE_PRIVATE)
            .getString(pendingScopeMacKey, null)
        if (!scoped.isNullOrBlank()) {
            keys.add(formatKey(scoped))
        }
        return keys
    }

    /**
     * Collects every device in the SDK cache whatever its link state, using broadcastID before
     * macAddress and skipping entries that have neither.
     */
    private fun connectedDeviceMacKeys(): Set<String> {
        val keys = LinkedHashSet<String>()
        for (info in AHDevicePlugin.getInstance().deviceCaches ?: emptyList()) {
            val id = info.broadcastID ?: info.macAddress ?: ""
            if (id.isNotEmpty()) {
                keys.add(formatKey(id))
            }
        }
        return keys
    }

    /**
     * Blood sugar is dropped when its id ends in |0|0 or its data has utc and srcValue both 0;
     * sampling when its id has |empty or its data has no or an empty points array. Unparsable data
     * does not drop an event by itself. Lastly an event is dropped when the scope set is non-empty
     * and its mac key is not in it.
     */
    private fun shouldDropPendingSyncEvent(macKey: String, type: String, data: String, eventId: String): Boolean {
        if (type == NativeDataType.BloodSugar.type) {
            if (eventId.endsWith("|0|0")) return true
            try {
                val obj = JSONObject(data)
                if (obj.optLong("utc") == 0L && obj.optLong("srcValue") == 0L) return true
            } catch (e: Exception) {
            }
        }
        if (type == NativeDataType.HfSampling.type) {
            if (eventId.contains("|empty")) return true
            try {
                val points = JSONObject(data).optJSONArray("points")
                if (points == null || points.length() == 0) return true
            } catch (e: Exception) {
            }
        }
        val scope = pendingScopeMacKeys()
        return scope.isNotEmpty() && macKey !in scope
    }

    /**
     * Ids are collected first and removed after the loop, because removing while iterating a
     * LinkedHashMap would throw ConcurrentModificationException. Stored entries that no longer
     * parse are removed too. When anything went, the new state is written at once. Returns the
     * number removed.
     */
    private fun prunePendingSyncEvents(): Int {
        if (pendingSyncEventMap.isEmpty()) return 0
        val toRemove = ArrayList<String>()
        for ((eventId, raw) in pendingSyncEventMap) {
            try {
                val obj = JSONObject(raw)
                val macKey = formatKey(obj.optString("mac"))
                if (shouldDropPendingSyncEvent(macKey, obj.optString("type"), obj.optString("data"), eventId)) {
                    toRemove.add(eventId)
                }
            } catch (e: Exception) {
                toRemove.add(eventId)
            }
        }
        var removed = 0
        for (eventId in toRemove) {
            if (pendingSyncEventMap.remove(eventId) != null) {
                removed++
            }
        }
        if (removed > 0) {
            logFile("#Native.PendingSyncEvent.Prune >> removed=$removed,remaining=${pendingSyncEventMap.size}")
            flushPendingPersist()
        }
        return removed
    }

    /**
     * Each call cancels the queued write and posts a new one, so the write happens 400 ms after
     * the last change. Example: changes at 0, 300 and 600 ms give one write at about 1000 ms;
     * changes that never pause for 400 ms keep postponing it.
     */
    private fun schedulePersistPending() {
        if (pendingPersistScheduled) {
            mainHandler.removeCallbacks(pendingPersistRunnable)
        }
        pendingPersistScheduled = true
        mainHandler.postDelayed(pendingPersistRunnable, PENDING_PERSIST_DEBOUNCE_MS)
    }

    /**
     * Cancels any queued write and builds the JSON now, for callers that need disk to match memory
     * before they go on.
     */
    private fun flushPendingPersist() {
        mainHandler.removeCallbacks(pendingPersistRunnable)
        pendingPersistScheduled = false
        persistPendingNow()
    }

    /**
     * Each string is parsed again so the saved arrays hold JSON objects rather than quoted
     * strings; a string that fails to parse is left out of the saved array but kept in memory.
     * Both keys are written in one apply.
     */
    private fun persistPendingNow() {
        pendingPersistScheduled = false
        val deviceInfoArray = JSONArray()
        for (raw in pendingDeviceInfoMap.values) {
            try {
                deviceInfoArray.put(JSONObject(raw))
            } catch (e: Exception) {
            }
        }
        val syncEventArray = JSONArray()
        for (raw in pendingSyncEventMap.values) {
            try {
                syncEventArray.put(JSONObject(raw))
            } catch (e: Exception) {
            }
        }
        AppHolder.context.getSharedPreferences(pendingPrefName, Context.MODE_PRIVATE).edit()
            .putString(pendingDeviceInfoKey, deviceInfoArray.toString())
            .putString(pendingSyncEventKey, syncEventArray.toString())
            .apply()
    }

    private val staleBondRecovered = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /** Mac keys that reached a successful sync in this session. */
    val syncReachedSuccess: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap())

    /** Mac keys whose link came up in this session. */
    val syncReachedLink: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap())

    /** Mac keys a connect was attempted for in this session. */
    val syncAttemptedConnect: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap())

    /**
     * Per mac key runnables; in this object entries are only removed and cancelled, through
     * cancelStaleBondWatchdog.
     */
    private val staleBondWatchdogs = ConcurrentHashMap<String, Runnable>()
    /** 刚配对成功的时间（按 mac key）。*/
    private val freshSystemBondAtMs = ConcurrentHashMap<String, Long>()

    /** Mac keys already handled after a lost bond. */
    private val bondLostRecoverAttempted =
        Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /** Pending bond-lost confirmations per mac key. */
    private val bondLostConfirmRunnables = ConcurrentHashMap<String, Runnable>()
    /**
     * A restored bond calls onSystemBondRestored, which cancels the confirm, so a bond that comes
     * back within 1.5 s never stops auto-connect.
     */
    private const val bondLostConfirmMs = 1500L

    /** Unbonded devices awaiting a bond and second connect after the first disconnect. */
    private val unbondedProbePending: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap())

    /** Marks the first GATT-22 disconnect (expected for unbonded devices). */
    private val unbondedProbeSeen: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap())

    /** Prevents duplicate createBond after probe disconnect. */
    private val unbondedBondAfterProbeAttempted: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap())

    /** mac keys currently waiting for adv before createBond. */
    val bondFirstAwaiting: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap())

    /** Bond-first retry attempt count per macKey. */
    private val bondFirstCancelRetryCount = ConcurrentHashMap<String, AtomicInteger>()
    /** Delayed cancel+cacheScan retry per macKey. */
    val bondFirstCancelRetryRunnables = ConcurrentHashMap<String, Runnable>()

    /** Set while a clean reconnect after bonding is in progress. */
    private val bondCleanReconnectScheduled = ConcurrentHashMap<String, AtomicBoolean>()

    /**
     * Runs at the start of a fresh startSync and in stopSync. It resets the per-session probe and
     * reach sets, cancels pending bond-lost confirms, stale-bond and handshake-stall watchdogs and
     * the queued keep-alive, clears LinkSessionManager and the Syncing-without-link timer.
     * syncReachedSuccess, fresh-bond times, bondFirstAwaiting, bond-first retries and
     * clean-reconnect flags are not touched here.
     */
    private fun clearBondProbeSessionState() {
        staleBondRecovered.clear()
        syncReachedLink.clear()
        syncAttemptedConnect.clear()
        bondLostRecoverAttempted.clear()
        // Keys are copied with toList so entries can be removed while looping, and each removed
        // runnable is also taken off the handler.
        for (mac in bondLostConfirmRunnables.keys.toList()) {
            bondLostConfirmRunnables.remove(mac)?.let { mainHandler.removeCallbacks(it) }
        }
        unbondedProbePending.clear()
        unbondedProbeSeen.clear()
        unbondedBondAfterProbeAttempted.clear()
        for (mac in staleBondWatchdogs.keys.toList()) {
            cancelStaleBondWatchdog(mac)
        }
        // 握手停滞 watchdog 随 session 清除
        for (mac in handshakeStallWatchdogs.keys.toList()) {
            cancelHandshakeStallWatchdog(mac)
        }
        LinkSessionManager.clear()
        syncingWithoutLinkSinceMs = 0L
        keepAliveAfterDisconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        keepAliveAfterDisconnectRunnable = null
    }

    /** Whether a bond-first step is waiting, bonding or scheduled for the mac. */
    private fun isBondFirstBusy(mac: String): Boolean {
        // Example: a mac that is waiting for its advertisement, being bonded by the helper, or
        // holding a posted retry counts as busy; startSync and startAutoConnectRecovering start no
        // new bond-first round only when every unbonded mac is busy.
        val key = formatKey(mac)
        return key in bondFirstAwaiting ||
            NativeBondHelper.isBondInProgress(mac) ||
            bondFirstCancelRetryRunnables.containsKey(key)
    }

    /**
     * Used by clearDevices; unlike clearBondProbeSessionState it also empties syncReachedSuccess,
     * so with no devices left no key counts as having synced.
     */
    private fun clearSyncReachTracking() {
        syncReachedSuccess.clear()
        syncReachedLink.clear()
        syncAttemptedConnect.clear()
    }

    private fun clearStaleBondRecoveryState() {
        clearBondProbeSessionState()
        syncReachedSuccess.clear()
    }

    /** Whether any cached device is system-bonded or has reached sync success. */
    private fun hasBoundSyncDevice(eligible: List<BTDeviceInfo>): Boolean {
        // Each device is checked under its macAddress or else its broadcastID; entries with
        // neither never count.
        if (eligible.isEmpty()) return false
        return eligible.any { info ->
            val mac = info.macAddress?.takeIf { it.isNotBlank() }
                ?: info.broadcastID?.takeIf { it.isNotBlank() }
                ?: return@any false
            val key = formatKey(mac)
            NativeBondHelper.isSystemBonded(mac) || key in syncReachedSuccess
        }
    }

    /** 斷線後唯一的延遲 keep-alive runnable，避免重覆 schedule。*/
    private var keepAliveAfterDisconnectRunnable: Runnable? = null
    /** 斷線後延遲 0.5s 再發起自动重连。*/
    private const val keepAliveAfterDisconnectDelayMs = 500L

    /** Set for one second after an intentional stopAutoConnect. */
    @Volatile
    private var intentionalStopAutoConnect = false

    /**
     * Time of the last keep-alive reconnect that went ahead, or of the last forced restart;
     * KeepAlivePolicy.evaluateAttempt receives it with the current time.
     */
    @Volatile
    private var lastKeepAliveAfterDisconnectAtMs: Long = 0L
    private const val keepAliveAfterDisconnectMinIntervalMs = 5_000L

    /** Since when the manager has been Syncing without any live link (0 = not tracking). */
    @Volatile
    private var syncingWithoutLinkSinceMs: Long = 0L

    private const val STALE_BOND_WATCHDOG_MS = 22_000L

    /** Grace period after a fresh system bond. */
    private const val FRESH_BOND_GRACE_MS = 60_000L

    /** How long the clean-reconnect flag stays set after the reconnect ran. */
    private const val BOND_CLEAN_RECONNECT_FLAG_HOLD_MS = 3_000L
    /** Delay before the clean reconnect after bonding. */
    private const val BOND_CLEAN_RECONNECT_DELAY_MS = 500L
    /** Settle time between stopAutoConnect and the restart of the clean reconnect. */
    private const val BOND_CLEAN_RECONNECT_SETTLE_MS = 800L
    private const val CMD_LATEST_DATA_RESP = 0xC1

    /**
     * Bond-first waits up to 7 s for each advertisement, retries 5 s after a failed bond and 2.5 s
     * after a missing advertisement or an unbonded disconnect.
     */
    private const val BOND_FIRST_AWAIT_ADV_MS = 7_000L
    private const val BOND_FIRST_CANCEL_RETRY_DELAY_MS = 5_000L
    private const val BOND_FIRST_NO_ADV_RETRY_DELAY_MS = 2_500L

    // ==================== Keep-alive ====================

    fun scheduleKeepAliveAfterUnexpectedDisconnect(mac: String, reason: String) {
        // Devices without a system bond never get a keep-alive reconnect: unless a bind is running
        // they enter the bond-first retry loop after 2.5 s instead. Bonded devices go through
        // KeepAlivePolicy with the bind, intentional-stop and bond-busy flags.
        if (!NativeBondHelper.isSystemBonded(mac)) {
            logFile("#BleKeepAlive.Skip >> reason=$reason,needSystemBond,mac=${formatKey(mac)}")
            if (!NativeBindHandler.hasAnyBindRequest()) {
                scheduleBondFirstRetryAfterCancel(
                    "disconnectUnbonded",
                    listOf(mac),
                    true,
                    BOND_FIRST_NO_ADV_RETRY_DELAY_MS,
                )
            }
            return
        }
        val decision = KeepAlivePolicy.evaluateSchedule(
            NativeBindHandler.hasAnyBindRequest(),
            intentionalStopAutoConnect,
            isAnySyncBondInProgress() || formatKey(mac) in unbondedProbePending ||
                formatKey(mac) in bondFirstAwaiting,
        )
        if (decision is KeepAlivePolicy.Decision.Skip) {
            logFile("#BleKeepAlive.Skip >> reason=$reason,${decision.reason}")
            return
        }
        // Only one keep-alive can be pending: a new schedule replaces the older one, so several
        // disconnects within 500 ms lead to a single attempt carrying the last reason.
        keepAliveAfterDisconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        val runnable = Runnable {
            // Cleared before acting, so cancelKeepAliveAfterDisconnect later finds nothing stale
            // to remove.
            keepAliveAfterDisconnectRunnable = null
            attemptBackgroundReconnect(reason)
        }
        keepAliveAfterDisconnectRunnable = runnable
        mainHandler.postDelayed(runnable, keepAliveAfterDisconnectDelayMs)
        logFile("#BleKeepAlive.Schedule >> reason=$reason,mac=${formatKey(mac)}")
    }

    /**
     * Builds a snapshot (any cached device linked or handshaking, manager Syncing, how long it has
     * been Syncing with no link, bind, intentional stop, Bluetooth, devices, last attempt time,
     * bond busy) and lets KeepAlivePolicy choose. Skip returns false; EnsureAutoConnect starts
     * only when not already Syncing; AdoptSyncing just keeps the foreground service;
     * SyncingWithoutHandshake and a forcing Recover stop and restart.
     */
    fun attemptBackgroundReconnect(reason: String): Boolean {
        val caches = AHDevicePlugin.getInstance().deviceCaches
        val anyLinked = !caches.isNullOrEmpty() && caches.any { info ->
            val mac = info.macAddress?.takeIf { it.isNotBlank() }
                ?: info.broadcastID?.takeIf { it.isNotBlank() }
                ?: return@any false
            isLinkUpOrHandshaking(checkState(mac))
        }
        val now = DateTimeUtils.currentTimeMillis()
        val managerSyncing = checkManagerStatus() == BTManagerStatus.Syncing
        // Also starts, keeps or resets the Syncing-without-link timer, so calling this method is
        // itself what measures that age.
        val zombieAgeMs = noteSyncingWithoutLinkAge(managerSyncing, anyLinked, now)
        val hasAnyBindRequest = NativeBindHandler.hasAnyBindRequest()
        val intentionalStop = intentionalStopAutoConnect
        val bluetoothAvailable = AHDevicePlugin.getInstance().isBluetoothAvailable
        val hasDevices = !caches.isNullOrEmpty()
        val lastAttemptAtMs = lastKeepAliveAfterDisconnectAtMs
        val bondBusy = isAnySyncBondInProgress() ||
            unbondedProbePending.isNotEmpty() ||
            bondFirstAwaiting.isNotEmpty()
        val decision = KeepAlivePolicy.evaluateAttempt(
            hasAnyBindRequest,
            intentionalStop,
            bluetoothAvailable,
            hasDevices,
            anyLinked,
            managerSyncing,
            lastAttemptAtMs,
            now,
            false,
            syncingWithoutLinkAgeMs = zombieAgeMs,
            bondInProgress = bondBusy,
        )
        when (decision) {
            is KeepAlivePolicy.Decision.Skip -> {
                logFile("#BleKeepAlive.Skip >> reason=$reason,${decision.reason}")
                return false
            }
            is KeepAlivePolicy.Decision.EnsureAutoConnect -> {
                // Logged with the Skip tag although the branch may start auto-connect below.
                logFile("#BleKeepAlive.Skip >> reason=$reason,note=${decision.note}")
                if (checkManagerStatus() != BTManagerStatus.Syncing) {
                    val started = startAutoConnectInternal("keepAliveEnsure.$reason")
                    logFile("#BleKeepAlive.EnsureAutoConnect >> reason=$reason,started=$started")
                    return started
                }
                // Already Syncing counts as success here, with nothing started.
                return true
            }
            KeepAlivePolicy.Decision.AdoptSyncing -> {
                logFile("#BleKeepAlive.AdoptSyncing >> reason=$reason,zombieAgeMs=${zombieAgeMs ?: -1L}")
                BleForegroundServiceController.ensureRunningOnBackground("keepAlive.$reason")
                BleForegroundServiceController.startIfMonitoring(AppHolder.context, "keepAlive.$reason")
                return true
            }
            KeepAlivePolicy.Decision.SyncingWithoutHandshake -> {
                return forceRestartAutoConnect("syncingNoHandshake.$reason", zombieAgeMs)
            }
            is KeepAlivePolicy.Decision.Recover -> {
                if (decision.forceRestart) {
                    return forceRestartAutoConnect("zombieSyncing.$reason", zombieAgeMs)
                }
            }
        }
        // Reached by a Recover without forceRestart and by any decision the when above does not
        // return from; only this path and forceRestartAutoConnect update the last attempt time.
        lastKeepAliveAfterDisconnectAtMs = now
        BleForegroundServiceController.ensureRunningOnBackground("keepAlive.$reason")
        val started = startAutoConnectRecovering(reason)
        logFile("#BleKeepAlive.AfterDisconnect >> reason=$reason,started=$started")
        return started
    }

    /** Age of the current "Syncing without any link" period, or null when not in that state. */
    private fun noteSyncingWithoutLinkAge(managerSyncing: Boolean, anyLinked: Boolean, nowMs: Long): Long? {
        // Example: first seen Syncing with no link at 10_000 returns 0; a call at 25_000 returns
        // 15_000; any call with a link, or when not Syncing, resets the start to 0 and returns
        // null.
        if (managerSyncing && !anyLinked) {
            if (syncingWithoutLinkSinceMs <= 0L) {
                syncingWithoutLinkSinceMs = nowMs
            }
            return nowMs - syncingWithoutLinkSinceMs
        }
        syncingWithoutLinkSinceMs = 0L
        return null
    }

    /**
     * The attempt time is recorded and the timer reset first, then stopAutoConnect is marked
     * intentional so the drop it causes is not taken for a new disconnect. The restart goes
     * through startAutoConnectRecovering, which may turn into bond-first if a cached mac has lost
     * its bond.
     */
    private fun forceRestartAutoConnect(reason: String, zombieAgeMs: Long?): Boolean {
        lastKeepAliveAfterDisconnectAtMs = DateTimeUtils.currentTimeMillis()
        syncingWithoutLinkSinceMs = 0L
        BleForegroundServiceController.ensureRunningOnBackground("keepAlive.$reason")
        markIntentionalStopAutoConnect()
        AHDevicePlugin.getInstance().stopAutoConnect()
        BleForegroundServiceController.refreshFromAppHolder(reason)
        val started = startAutoConnectRecovering(reason)
        logFile(
            "#BleKeepAlive.ZombieRecover >> reason=$reason,started=$started" +
                ",zombieAgeMs=${zombieAgeMs ?: -1L}",
        )
        return started
    }

    // ==================== Link phase ====================

    fun noteLinkPhase(mac: String, state: BTConnectState, reason: String): LinkPhase {
        // Returns the phase LinkSessionManager settled on; when notePhase gives null the phase
        // derived from the SDK state is returned without logging, and a log line is written only
        // when the phase changed.
        val key = formatKey(mac)
        val phase = LinkPhase.fromConnectState(state)
        val note = LinkSessionManager.notePhase(key, phase, DateTimeUtils.currentTimeMillis()) ?: return phase
        if (note.changed) {
            logFile(
                "#Link.Phase >> mac=$key,phase=${note.phase.wire},was=${note.prev?.wire ?: "-"}" +
                    ",sdk=$state,reason=$reason",
            )
        }
        return note.phase
    }

    /**
     * One map per cached device with a usable mac or broadcast id. The phase comes from
     * LinkSessionManager or, if it has none, from the live SDK state; a missing start time falls
     * back to now, giving age 0, and age is clamped at 0 if the clock moved back. The manager
     * status is repeated in every entry.
     */
    fun getLinkStates(): List<Map<String, Any>> {
        val now = DateTimeUtils.currentTimeMillis()
        val caches = AHDevicePlugin.getInstance().deviceCaches
        if (caches.isNullOrEmpty()) return emptyList()
        val states = ArrayList<Map<String, Any>>()
        for (info in caches) {
            val mac = info.macAddress?.takeIf { it.isNotBlank() }
                ?: info.broadcastID?.takeIf { it.isNotBlank() }
                ?: continue
            val key = formatKey(mac)
            val state = checkState(mac)
            val phase = LinkSessionManager.phaseOf(key) ?: LinkPhase.fromConnectState(state)
            val sinceMs = LinkSessionManager.sinceMsOf(key) ?: now
            states.add(
                mapOf<String, Any>(
                    "mac" to key,
                    "phase" to phase.wire,
                    "sdkState" to state.name,
                    "sinceMs" to sinceMs,
                    "ageMs" to (now - sinceMs).coerceAtLeast(0L),
                    "manager" to checkManagerStatus().name,
                    "bindInProgress" to NativeBindHandler.hasBindRequest(key),
                ),
            )
        }
        return states
    }

    fun applyLinkWatchdogHint(mac: String, phase: LinkPhase) {
        // The hint either arms the stall watchdog from the phase it names, cancels it, or changes
        // nothing.
        when (val hint = LinkSessionManager.watchdogHintFor(phase)) {
            is LinkSessionManager.WatchdogHint.Arm -> scheduleHandshakeStallWatchdog(mac, hint.from)
            LinkSessionManager.WatchdogHint.Cancel -> cancelHandshakeStallWatchdog(formatKey(mac))
            LinkSessionManager.WatchdogHint.None -> {}
        }
    }

    private fun isLinkUpOrHandshaking(state: BTConnectState): Boolean {
        // Classifies a raw SDK state by first converting it to a LinkPhase, so the same rule as
        // LinkSessionManager applies.
        return LinkSessionManager.isLinkUpOrHandshaking(LinkPhase.fromConnectState(state))
    }

    private fun isSyncCachedDevice(mac: String): Boolean {
        // True when either the cached macAddress or broadcastID matches mac under
        // StringUtils.isEqualMac; false with no cache.
        val caches = AHDevicePlugin.getInstance().deviceCaches ?: return false
        return caches.any { info ->
            val macAddress = info.macAddress?.takeIf { it.isNotBlank() }
            val broadcastId = info.broadcastID?.takeIf { it.isNotBlank() }
            (macAddress != null && StringUtils.isEqualMac(macAddress, mac)) ||
                (broadcastId != null && StringUtils.isEqualMac(broadcastId, mac))
        }
    }

    private fun isAnySyncBondInProgress(): Boolean {
        // Any bond-first wait counts at once; otherwise each cached device is checked with the
        // bond helper under its mac or broadcast id.
        if (bondFirstAwaiting.isNotEmpty()) return true
        val caches = AHDevicePlugin.getInstance().deviceCaches ?: return false
        return caches.any { info ->
            val mac = info.macAddress?.takeIf { it.isNotBlank() }
                ?: info.broadcastID?.takeIf { it.isNotBlank() }
                ?: return@any false
            NativeBondHelper.isBondInProgress(mac)
        }
    }

    private fun cancelKeepAliveAfterDisconnect(reason: String) {
        // Does nothing and logs nothing when no keep-alive is queued.
        val runnable = keepAliveAfterDisconnectRunnable ?: return
        mainHandler.removeCallbacks(runnable)
        keepAliveAfterDisconnectRunnable = null
        logFile("#BleKeepAlive.Cancel >> reason=$reason")
    }

    // ==================== Unbonded probe ====================

    fun clearUnbondedProbe(macKey: String) {
        // The key is formatted again, so a raw mac is accepted; all three probe sets are cleared
        // together so the next disconnect starts a fresh probe.
        val key = formatKey(macKey)
        unbondedProbePending.remove(key)
        unbondedProbeSeen.remove(key)
        unbondedBondAfterProbeAttempted.remove(key)
    }

    fun maybeBondAfterUnbondedProbe(mac: String) {
        // Called after a disconnect. UnbondedProbePolicy sees whether the key is under probe,
        // already seen, already tried, bonded, bonding or in a bind. Depending on the answer it
        // clears the probe, clears and runs a clean reconnect, waits for a running bond and
        // restarts auto-connect on success, or schedules the second connect.
        val key = formatKey(mac)
        val seen = key in unbondedProbeSeen
        val decision = UnbondedProbePolicy.evaluateAfterDisconnect(
            key in unbondedProbePending,
            seen,
            key in unbondedBondAfterProbeAttempted,
            NativeBondHelper.isSystemBonded(mac),
            NativeBondHelper.isBondInProgress(mac),
            false,
            NativeBindHandler.hasBindRequest(key),
        )
        when (decision) {
            is UnbondedProbePolicy.Decision.Skip -> {
                if (decision.reason != "notPending") {
                    logFile("#Sync.UnbondedProbe.Skip >> mac=$key,reason=${decision.reason}")
                }
            }
            UnbondedProbePolicy.Decision.ClearProbe -> clearUnbondedProbe(key)
            UnbondedProbePolicy.Decision.ClearAndReconnectAlreadyBonded -> {
                clearUnbondedProbe(key)
                requestCleanReconnectAfterBond(mac, "unbondedProbeAlreadyBonded")
            }
            UnbondedProbePolicy.Decision.WaitExistingBond -> {
                logFile("#Sync.UnbondedProbe.waitExistingBond >> mac=$key,note=skip_duplicate_createBond")
                NativeBondHelper.prepareBond(mac, mode = NativeBondHelper.BondPrepareMode.ENSURE) { bonded ->
                    logFile("#Sync.UnbondedProbe.waitExistingBond.done >> mac=$key,bonded=$bonded")
                    if (bonded) {
                        noteFreshSystemBond(key)
                        clearUnbondedProbe(key)
                        startAutoConnectInternal("unbondedProbeWaitBond")
                    }
                }
            }
            is UnbondedProbePolicy.Decision.ScheduleSecondConnect -> {
                if (decision.isFirstDisconnect) {
                    unbondedProbeSeen.add(key)
                    logFile("#Sync.UnbondedProbe.firstDisconnect >> mac=$key,note=expected_cold_start_gatt22")
                }
                // add returns false when already present, so the delayed second connect is
                // scheduled at most once per key until clearUnbondedProbe; the queued keep-alive
                // is cancelled so it cannot start a connect during the bond.
                if (unbondedBondAfterProbeAttempted.add(key)) {
                    cancelKeepAliveAfterDisconnect("unbondedProbeCreateBond")
                    // The cached BluetoothDevice is captured now and handed to the delayed run; it
                    // is null when no cached entry matches.
                    val preferred = AHDevicePlugin.getInstance().deviceCaches?.firstOrNull { info ->
                        val macAddress = info.macAddress?.takeIf { it.isNotBlank() }
                        val broadcastId = info.broadcastID?.takeIf { it.isNotBlank() }
                        (macAddress != null && StringUtils.isEqualMac(macAddress, mac)) ||
                            (broadcastId != null && StringUtils.isEqualMac(broadcastId, mac))
                    }?.bleDevice
                    logFile("#Sync.UnbondedProbe.createBond >> mac=$key,delayMs=${decision.delayMs}")
                    mainHandler.postDelayed({ runUnbondedProbeSecondConnect(mac, key, preferred) }, decision.delayMs)
                }
            }
            else -> {}
        }
    }

    /**
     * Runs after the policy's delay and asks UnbondedProbePolicy again, because a bond may have
     * finished or started meanwhile. RunSecondConnect stops auto-connect (marked intentional),
     * ensures the bond and restarts only when bonding succeeds; if it fails auto-connect stays
     * stopped until a later start.
     */
    private fun runUnbondedProbeSecondConnect(mac: String, key: String, preferred: BluetoothDevice?) {
        val decision = UnbondedProbePolicy.evaluateAfterDelay(
            key in unbondedProbePending,
            NativeBondHelper.isSystemBonded(mac),
            NativeBondHelper.isBondInProgress(mac),
            NativeBindHandler.hasBindRequest(key),
        )
        when (decision) {
            is UnbondedProbePolicy.Decision.Skip -> {}
            UnbondedProbePolicy.Decision.AbortSecondConnectNowBonded,
            UnbondedProbePolicy.Decision.ClearAndReconnectAlreadyBonded -> {
                clearUnbondedProbe(key)
                requestCleanReconnectAfterBond(mac, "unbondedProbeDelayedAlreadyBonded")
            }
            UnbondedProbePolicy.Decision.WaitExistingBond -> {
                logFile("#Sync.UnbondedProbe.skipCreateBond >> mac=$key,reason=bondInProgress")
                NativeBondHelper.prepareBond(mac, preferred, NativeBondHelper.BondPrepareMode.ENSURE) { bonded ->
                    logFile("#Sync.UnbondedProbe.bondDone >> mac=$key,bonded=$bonded")
                    if (bonded) {
                        noteFreshSystemBond(key)
                        clearUnbondedProbe(key)
                        startAutoConnectInternal("unbondedProbeAfterWait")
                    }
                }
            }
            UnbondedProbePolicy.Decision.RunSecondConnect -> {
                markIntentionalStopAutoConnect()
                AHDevicePlugin.getInstance().stopAutoConnect()
                NativeBondHelper.prepareBond(mac, preferred, NativeBondHelper.BondPrepareMode.ENSURE) { bonded ->
                    logFile("#Sync.UnbondedProbe.bondDone >> mac=$key,bonded=$bonded")
                    if (bonded) {
                        noteFreshSystemBond(key)
                        clearUnbondedProbe(key)
                        logFile(
                            "#Sync.UnbondedProbe.restartConnect >> mac=$key" +
                                ",started=${startAutoConnectInternal("unbondedProbe2nd")},note=after_bond_settled",
                        )
                    } else {
                        logFile("#Sync.UnbondedProbe.bondFailed >> mac=$key,note=no_reconnect_until_next_startSync")
                    }
                }
            }
            else -> {}
        }
    }

    // ==================== Bond lost / restored ====================

    fun onUnexpectedBondLost(mac: String) {
        // BondLostPolicy decides from bind, cache, clean-reconnect, sync success, fresh-bond
        // grace, bond, link and probe state. ClearFreshGrace drops the grace time and asks again
        // with grace off; ArmConfirm runs the confirm after 1.5 s; StopAutoConnect runs it at
        // once. The confirm asks evaluateConfirm again and, on StopAutoConnect, cancels keep-alive
        // and stops auto-connect.
        val key = formatKey(mac)
        val systemBonded = NativeBondHelper.isSystemBonded(mac)
        val inFreshBondGrace = isInFreshBondGrace(key)
        var decision = BondLostPolicy.evaluate(
            NativeBindHandler.hasBindRequest(mac),
            isSyncCachedDevice(mac),
            bondCleanReconnectScheduled[key]?.get() == true,
            key in syncReachedSuccess,
            inFreshBondGrace,
            systemBonded,
            isLinkUpOrHandshaking(checkState(mac)),
            NativeBondHelper.isBondInProgress(mac) || key in bondFirstAwaiting,
            key in unbondedProbePending,
        )
        if (decision == BondLostPolicy.Decision.ClearFreshGrace) {
            freshSystemBondAtMs.remove(key)
            logFile("#Sync.BondLost.ClearFreshGrace >> mac=$key,reason=realUnpair,stillBonded=false")
            // Same inputs as the first call except grace is forced off; if it answers
            // ClearFreshGrace again the method returns without acting.
            decision = BondLostPolicy.evaluate(
                NativeBindHandler.hasBindRequest(mac),
                isSyncCachedDevice(mac),
                bondCleanReconnectScheduled[key]?.get() == true,
                key in syncReachedSuccess,
                false,
                systemBonded,
                isLinkUpOrHandshaking(checkState(mac)),
                NativeBondHelper.isBondInProgress(mac) || key in bondFirstAwaiting,
                key in unbondedProbePending,
            )
        }
        when (decision) {
            is BondLostPolicy.Decision.Skip -> {
                logFile("#Sync.BondLost.Skip >> mac=$key,reason=${decision.reason}")
                return
            }
            BondLostPolicy.Decision.SkipFreshGrace -> {
                logFile("#Sync.BondLost.Skip >> mac=$key,reason=freshBondGrace,stillBonded=true")
                return
            }
            BondLostPolicy.Decision.ClearFreshGrace -> return
            BondLostPolicy.Decision.ArmConfirm,
            BondLostPolicy.Decision.StopAutoConnect -> {}
        }
        val confirm = Runnable {
            // Removes itself from the map first, so the map only ever holds confirms still waiting
            // to run.
            bondLostConfirmRunnables.remove(key)
            val confirmDecision = BondLostPolicy.evaluateConfirm(
                NativeBindHandler.hasBindRequest(mac),
                NativeBondHelper.isSystemBonded(mac),
                NativeBondHelper.isBondInProgress(mac) || key in bondFirstAwaiting,
                key in unbondedProbePending,
            )
            if (confirmDecision is BondLostPolicy.Decision.Skip) {
                logFile("#Sync.BondLost.Skip >> mac=$key,reason=${confirmDecision.reason}")
                return@Runnable
            }
            if (confirmDecision == BondLostPolicy.Decision.StopAutoConnect) {
                logFile("#Sync.BondLost >> mac=$key,action=stopAutoConnect")
                Log.e("BT-BLE", "#Sync.BondLost >> mac=$key,action=stopAutoConnect")
                cancelKeepAliveAfterDisconnect("bondLost")
                // Clearing the clean-reconnect flag stops startSync from skipping on
                // bondCleanReconnectPending.
                bondCleanReconnectScheduled[key]?.set(false)
                AHDevicePlugin.getInstance().stopAutoConnect()
                BleForegroundServiceController.refreshFromAppHolder("bondLost")
                // Stays marked until onSystemBondRestored, noteFreshSystemBond or a session reset
                // removes it.
                bondLostRecoverAttempted.add(key)
            }
        }
        // Any earlier confirm for the same key is cancelled, so only the latest bond-lost report
        // can act.
        bondLostConfirmRunnables.remove(key)?.let { mainHandler.removeCallbacks(it) }
        if (decision == BondLostPolicy.Decision.ArmConfirm) {
            logFile("#Sync.BondLost.ConfirmArm >> mac=$key,ms=$bondLostConfirmMs")
            bondLostConfirmRunnables[key] = confirm
            mainHandler.postDelayed(confirm, bondLostConfirmMs)
            return
        }
        confirm.run()
    }

    /**
     * Cancels a pending bond-lost confirm, which is how a bond regained within 1.5 s avoids
     * stopping auto-connect; no reconnect is started here.
     */
    fun onSystemBondRestored(macKey: String) {
        val key = formatKey(macKey)
        bondLostConfirmRunnables.remove(key)?.let { mainHandler.removeCallbacks(it) }
        bondLostRecoverAttempted.remove(key)
        if (NativeBindHandler.hasBindRequest(key)) return
        logFile("#Sync.Bonded.Restored >> mac=$key,note=no_auto_clean_reconnect")
    }

    /** After bonding: stop auto-connect, let the link settle, then start it again once. */
    fun requestCleanReconnectAfterBond(mac: String, reason: String): Boolean {
        // Already ConnectSuccess only records the fresh bond; a systemBondRestored trigger with an
        // active link is skipped. compareAndSet lets one sequence run per key and later callers
        // join it with true. Timeline: stop now, recheck and stop again at 500 ms, start at 1300
        // ms; the flag clears 3 s after that, or at once when a recheck skips.
        if (mac.isBlank()) return false
        val key = formatKey(mac)
        val state = checkState(mac)
        if (state == BTConnectState.ConnectSuccess) {
            clearUnbondedProbe(key)
            noteFreshSystemBond(key)
            logFile("#Sync.Bonded.CleanReconnect.Skip >> mac=$key,reason=alreadySuccess,trigger=$reason")
            return false
        }
        if (reason == "systemBondRestored" &&
            (state == BTConnectState.GattConnected || state == BTConnectState.Connecting)
        ) {
            logFile("#Sync.Bonded.CleanReconnect.Skip >> mac=$key,reason=linkActive,state=$state,trigger=$reason")
            return false
        }
        val scheduled = bondCleanReconnectScheduled.getOrPut(key) { AtomicBoolean(false) }
        if (!scheduled.compareAndSet(false, true)) {
            logFile("#Sync.Bonded.CleanReconnect.Join >> mac=$key,reason=$reason")
            return true
        }
        clearUnbondedProbe(key)
        noteFreshSystemBond(key)
        logFile("#Sync.Bonded.CleanReconnect >> mac=$key,reason=$reason,delayMs=500,settleMs=800")
        markIntentionalStopAutoConnect()
        AHDevicePlugin.getInstance().stopAutoConnect()
        BleForegroundServiceController.refreshFromAppHolder("afterSystemBond")
        mainHandler.postDelayed({
            if (NativeBindHandler.hasBindRequest(key)) {
                scheduled.set(false)
                logFile("#Sync.Bonded.CleanReconnect.Skip >> mac=$key,reason=bindInProgress")
                return@postDelayed
            }
            if (!NativeBondHelper.isSystemBonded(mac)) {
                scheduled.set(false)
                logFile("#Sync.Bonded.CleanReconnect.Skip >> mac=$key,reason=notBonded")
                return@postDelayed
            }
            if (checkState(mac) == BTConnectState.ConnectSuccess) {
                scheduled.set(false)
                logFile("#Sync.Bonded.CleanReconnect.Skip >> mac=$key,reason=alreadySuccess")
                return@postDelayed
            }
            markIntentionalStopAutoConnect()
            AHDevicePlugin.getInstance().stopAutoConnect()
            mainHandler.postDelayed({
                try {
                    if (NativeBindHandler.hasBindRequest(key)) return@postDelayed
                    if (!NativeBondHelper.isSystemBonded(mac)) {
                        logFile("#Sync.Bonded.CleanReconnect.Skip >> mac=$key,reason=notBondedAfterSettle")
                        return@postDelayed
                    }
                    if (checkState(mac) == BTConnectState.ConnectSuccess) {
                        logFile("#Sync.Bonded.CleanReconnect.Skip >> mac=$key,reason=alreadySuccessAfterSettle")
                        return@postDelayed
                    }
                    logFile(
                        "#Sync.Bonded.CleanReconnect.Done >> mac=$key" +
                            ",started=${startAutoConnectInternal("afterSystemBond.$reason")},reason=$reason",
                    )
                } finally {
                    // The finally clears the flag even after an early return or a throw; holding
                    // it 3 s longer keeps startSync skipping so it does not start a second connect
                    // right after this one.
                    mainHandler.postDelayed({ scheduled.set(false) }, BOND_CLEAN_RECONNECT_FLAG_HOLD_MS)
                }
            }, BOND_CLEAN_RECONNECT_SETTLE_MS)
        }, BOND_CLEAN_RECONNECT_DELAY_MS)
        return true
    }

    fun noteFreshSystemBond(mac: String) {
        val key = formatKey(mac)
        // Starts a 60 s grace during which BondLostPolicy receives inFreshBondGrace = true, and
        // clears the stale-bond watchdog and the bond-lost handled mark for the key.
        freshSystemBondAtMs[key] = System.currentTimeMillis()
        cancelStaleBondWatchdog(key)
        bondLostRecoverAttempted.remove(key)
        logFile("#Sync.StaleBond.freshBond >> mac=$key,graceMs=60000")
    }

    private fun isInFreshBondGrace(macKey: String): Boolean {
        // Expired entries are removed lazily here. Example: bonded at 0 still counts at 60_000,
        // since the test is strictly greater, and no longer at 60_001.
        val bondedAt = freshSystemBondAtMs[macKey] ?: return false
        if (System.currentTimeMillis() - bondedAt > FRESH_BOND_GRACE_MS) {
            freshSystemBondAtMs.remove(macKey)
            return false
        }
        return true
    }

    private fun maybeRecoverStaleBond(mac: String, reason: String) {
        logFile("#Sync.StaleBond.disabled >> mac=${formatKey(mac)},trigger=$reason,note=no_auto_force_rebond")
    }

    /** Stale-bond watchdog is disabled; this only cancels a pending one. */
    private fun scheduleStaleBondWatchdog(mac: String) {
        cancelStaleBondWatchdog(formatKey(mac))
    }

    fun cancelStaleBondWatchdog(macKey: String) {
        // Uses the key exactly as given, with no formatKey, so callers must pass a formatted key.
        staleBondWatchdogs.remove(macKey)?.let { mainHandler.removeCallbacks(it) }
    }

    // ==================== 握手停滞 watchdog ====================

    private val handshakeStallWatchdogs = ConcurrentHashMap<String, Runnable>()

    private fun cancelHandshakeStallWatchdog(macKey: String) {
        // Formats the key itself, so raw macs and formatted keys both work.
        handshakeStallWatchdogs.remove(formatKey(macKey))?.let {
            mainHandler.removeCallbacks(it)
        }
    }

    /** Arms the handshake stall watchdog for the mac (skipped while a bind is running). */
    private fun scheduleHandshakeStallWatchdog(
        mac: String,
        armedFrom: LinkSessionManager.StallArm,
    ) {
        // Skipped while a bind owns the key. The delay comes from LinkSessionManager using the
        // configured handshake and link-up stall times; any watchdog already armed for the key is
        // replaced, and the runnable removes itself before firing.
        val key = formatKey(mac)
        if (NativeBindHandler.hasBindRequest(key)) return
        val delayMs = LinkSessionManager.stallDelayMs(
            armedFrom,
            SyncSessionManager.config.bleHandshakeStallMs,
            SyncSessionManager.config.bleLinkUpStallMs,
        )
        cancelHandshakeStallWatchdog(key)
        val watchdog = Runnable {
            handshakeStallWatchdogs.remove(key)
            onHandshakeStall(mac, armedFrom, delayMs)
        }
        handshakeStallWatchdogs[key] = watchdog
        mainHandler.postDelayed(watchdog, delayMs)
        logFile(
            "#Link.HandshakeStall.Arm >> mac=$key" +
                ",from=${armedFrom.wire},ms=$delayMs",
        )
    }

    private fun onHandshakeStall(
        mac: String,
        armedFrom: LinkSessionManager.StallArm,
        armedMs: Long,
    ) {
        // LinkSessionManager judges the live phase against where the watchdog was armed. Skip does
        // nothing; SoftDown hands over to the keep-alive reconnect; Rearm arms again from the
        // phase it names; Recover records the time, stops auto-connect as intentional and restarts
        // it 400 ms later unless a bind started in between.
        val key = formatKey(mac)
        val stateNow = checkState(mac)
        val phaseNow = LinkPhase.fromConnectState(stateNow)
        val now = DateTimeUtils.currentTimeMillis()
        when (
            val decision = LinkSessionManager.evaluateStallFire(
                armedFrom,
                phaseNow,
                NativeBindHandler.hasAnyBindRequest(),
                intentionalStopAutoConnect,
                isSyncCachedDevice(mac),
                now,
            )
        ) {
            is LinkSessionManager.StallDecision.Skip -> {
                logFile("#Link.HandshakeStall.Skip >> mac=$key,${decision.reason}")
                return
            }
            is LinkSessionManager.StallDecision.SoftDown -> {
                logFile(
                    "#Link.HandshakeStall.Down >> mac=$key" +
                        ",armed=${armedFrom.wire},now=$stateNow",
                )
                attemptBackgroundReconnect("handshakeStall.down")
                return
            }
            is LinkSessionManager.StallDecision.Rearm -> {
                if (decision.from != armedFrom) {
                    logFile(
                        "#Link.HandshakeStall.Rearm >> mac=$key" +
                            ",from=${armedFrom.wire},to=${decision.from.wire}",
                    )
                } else {
                    logFile(
                        "#Link.HandshakeStall.Skip >> mac=$key" +
                            ",note=minInterval,armed=${armedFrom.wire},now=$stateNow",
                    )
                }
                scheduleHandshakeStallWatchdog(mac, decision.from)
                return
            }
            LinkSessionManager.StallDecision.Recover -> {}
        }
        LinkSessionManager.markRecoverAt(now)
        logFile(
            "#Link.HandshakeStall.Recover >> mac=$key" +
                ",armed=${armedFrom.wire},now=$stateNow,ms=$armedMs",
        )
        markIntentionalStopAutoConnect()
        AHDevicePlugin.getInstance().stopAutoConnect()
        BleForegroundServiceController.refreshFromAppHolder("handshakeStall")
        mainHandler.postDelayed({
            if (NativeBindHandler.hasAnyBindRequest()) {
                logFile("#Link.HandshakeStall.RecoverAbort >> bindInProgress")
                return@postDelayed
            }
            startAutoConnectRecovering("handshakeStall." + armedFrom.wire)
        }, 400L)
    }

    /**
     * A bind makes this a no-op that returns true; no cached devices or Bluetooth off return
     * false; a pending clean reconnect for any device returns true after stopping search. With
     * restart, an existing link is adopted, or the old session stopped; bonded devices with no
     * link and no Syncing go to recovery. Otherwise session state is cleared and unbonded devices
     * go bond-first, else auto-connect starts directly.
     */
    fun startSync(restart: Boolean): Boolean {
        val state = checkManagerStatus()
        logFile("#StartSync.State=$state")
        // bind-step2 必須獨占 GATT — 不可與同步 autoconnect 並行。
        if (NativeBindHandler.hasAnyBindRequest()) {
            logFile("#StartSync.Skip >> reason=bindInProgress,note=bind_step2_owns_gatt")
            return true
        }
        val eligible = AHDevicePlugin.getInstance().deviceCaches
        if (eligible.isNullOrEmpty()) {
            logFile("failed to start sync,no devices")
            return false
        }
        if (!AHDevicePlugin.getInstance().isBluetoothAvailable) {
            logFile("failed to start sync,bluetooth not available")
            return false
        }
        for (info in eligible) {
            val mac = info.macAddress?.takeIf { it.isNotBlank() }
                ?: info.broadcastID?.takeIf { it.isNotBlank() }
                ?: continue
            val key = formatKey(mac)
            // One device with a clean reconnect pending is enough to skip the whole start.
            if (bondCleanReconnectScheduled[key]?.get() == true) {
                logFile("#StartSync.Skip >> reason=bondCleanReconnectPending")
                AHDevicePlugin.getInstance().stopSearch()
                NativeMockHandler.onStartSync(false)
                return true
            }
        }

        // restart: keep an existing or handshaking link instead of restarting it.
        if (restart) {
            // Links count when up or still handshaking; only a fully successful connection or an
            // active Syncing manager is adopted below.
            val hasLinkUp = eligible.any { info ->
                val mac = info.macAddress?.takeIf { it.isNotBlank() }
                    ?: info.broadcastID?.takeIf { it.isNotBlank() }
                    ?: return@any false
                isLinkUpOrHandshaking(AHDevicePlugin.getInstance().checkConnectState(mac))
            }
            if (hasLinkUp) {
                val alreadySuccess = eligible.any { info ->
                    val mac = info.macAddress?.takeIf { it.isNotBlank() }
                        ?: info.broadcastID?.takeIf { it.isNotBlank() }
                        ?: return@any false
                    AHDevicePlugin.getInstance().checkConnectState(mac) == BTConnectState.ConnectSuccess
                }
                if (alreadySuccess) {
                    logFile("#StartSync.AdoptExisting >> skip restart,keep GATT")
                    AHDevicePlugin.getInstance().stopSearch()
                    NativeMockHandler.onStartSync(false)
                    return true
                }
                if (checkManagerStatus() == BTManagerStatus.Syncing) {
                    logFile("#StartSync.AdoptHandshake >> skip restart,keep connecting GATT")
                    // Each device in a handshake phase gets a stall watchdog; fromPhase gives null
                    // for other phases, which are left alone.
                    for (info in eligible) {
                        val mac = info.macAddress?.takeIf { it.isNotBlank() }
                            ?: info.broadcastID?.takeIf { it.isNotBlank() }
                            ?: continue
                        val state = AHDevicePlugin.getInstance().checkConnectState(mac)
                        val from = LinkSessionManager
                            .StallArm.fromPhase(
                                LinkPhase.fromConnectState(state)
                            )
                        if (from != null) {
                            scheduleHandshakeStallWatchdog(mac, from)
                        }
                    }
                    AHDevicePlugin.getInstance().stopSearch()
                    NativeMockHandler.onStartSync(false)
                    return true
                }
            }
            // Not adopted, so the old Syncing session is stopped before the fresh start; stopSync
            // also clears bond-first waits and retries.
            if (checkManagerStatus() == BTManagerStatus.Syncing) {
                stopSync("Restart Sync")
            }
        }

        // Bound devices without any live link: recover instead of a fresh start.
        if (restart && hasBoundSyncDevice(eligible)) {
            val hasConnected = eligible.any { info ->
                val mac = info.macAddress?.takeIf { it.isNotBlank() }
                    ?: info.broadcastID?.takeIf { it.isNotBlank() }
                    ?: return@any false
                isLinkUpOrHandshaking(AHDevicePlugin.getInstance().checkConnectState(mac))
            }
            if (!hasConnected) {
                if (checkManagerStatus() != BTManagerStatus.Syncing) {
                    logFile("#StartSync.Recovering >> reason=startSyncBound")
                    return startAutoConnectRecovering("startSyncBound")
                }
            }
        }

        AHDevicePlugin.getInstance().stopSearch()
        NativeMockHandler.onStartSync(restart)
        // Session state is reset only here, after the adopt and recovery branches returned, so
        // those branches keep their watchdogs.
        clearBondProbeSessionState()
        // Collect cached devices that still need a system bond.
        val needBond = mutableListOf<String>()
        for (info in eligible) {
            val mac = info.macAddress?.takeIf { it.isNotBlank() }
                ?: info.broadcastID?.takeIf { it.isNotBlank() }
            if (mac.isNullOrBlank()) {
                logFile("#StartSync.BondSkip >> reason=emptyMac,name=${info.deviceName}")
                continue
            }
            val systemBonded = NativeBondHelper.isSystemBonded(mac)
            // Asked only for unbonded devices; a bonded device always reports false here.
            val bondInProgress = !systemBonded && NativeBondHelper.isBondInProgress(mac)
            logFile(
                "#StartSync.BondCheck >> mac=${formatKey(mac)},systemBonded=$systemBonded" +
                    ",bondInProgress=$bondInProgress,broadcastId=${info.broadcastID.orEmpty()}",
            )
            if (systemBonded) continue
            needBond.add(mac)
            if (bondInProgress) {
                // A bond already running counts as the probe's bond attempt, so later probe
                // handling does not issue another createBond for the key.
                unbondedBondAfterProbeAttempted.add(formatKey(mac))
            }
        }
        if (needBond.isNotEmpty()) {
            // Only when every unbonded mac is already busy is nothing new started. Example: two
            // unbonded macs, one awaiting its advertisement, start a bond-first round for both.
            if (needBond.all { isBondFirstBusy(it) }) {
                logFile(
                    "#StartSync.BondFirst.skip >> count=${needBond.size}" +
                        ",note=already_awaiting_bonding_or_retry_scheduled",
                )
                return true
            }
            return runBondFirstThenConnect(
                reason = "startSync",
                macs = needBond,
                connectViaRecovering = false,
            )
        }
        logFile(
            "#StartSync.BondPrepare >> count=${eligible.size},needBond=0" +
                ",mode=direct_connect",
        )
        // The result of the start is only logged; startSync returns true either way.
        logFile("#StartSync.AutoConnect >> started=${startAutoConnectInternal("startSync")},needBond=0")
        return true
    }

    fun isBluetoothAvailable(): Boolean {
        return AHDevicePlugin.getInstance().isBluetoothAvailable
    }

    fun checkManagerStatus(): BTManagerStatus {
        return AHDevicePlugin.getInstance().managerStatus
    }

    fun checkConnectState(mac: String): BTConnectState {
        return checkState(mac)
    }

    private fun checkState(mac: String): BTConnectState {
        return AHDevicePlugin.getInstance().checkConnectState(mac)
    }

    fun addDevice(device: BTDeviceInfo): Boolean {
        // The SDK connect state is read and logged before the add; the monitor store is updated
        // only when the SDK accepted the device.
        val state = checkState(device.macAddress)
        logFile("#Add.Device=${device.macAddress},State=$state")
        val added = AHDevicePlugin.getInstance().addDevice(device)
        if (added) {
            BleMonitorDeviceStore.upsert(device)
        }
        return added
    }

    /**
     * Removes the system bond for the mac and, when different, for the broadcast id, then the SDK
     * entry and both store records. If no device remains the store is cleared and a leftover
     * session stopped; otherwise the store is rebuilt from the SDK cache.
     */
    fun removeDevice(device: BTDeviceInfo): Boolean {
        val state = checkState(device.macAddress)
        logFile("#Remove.Device=${device.macAddress},State=$state")
        // 解除 MAC 的配对，broadcastId 与 MAC 不同时也一并解除。
        NativeBondHelper.removeBondForMac(device.macAddress)
        val broadcastId = device.broadcastID?.takeIf { it.isNotBlank() }
        if (broadcastId != null && !StringUtils.isEqualMac(broadcastId, device.macAddress)) {
            NativeBondHelper.removeBondForMac(broadcastId)
        }
        val removed = AHDevicePlugin.getInstance().removeDevice(device.macAddress)
        device.macAddress?.takeIf { it.isNotBlank() }?.let { BleMonitorDeviceStore.remove(it) }
        device.broadcastID?.takeIf { it.isNotBlank() }?.let { BleMonitorDeviceStore.remove(it) }
        val list = AHDevicePlugin.getInstance().deviceCaches
        if (list.isNullOrEmpty()) {
            BleMonitorDeviceStore.clear()
            stopLeftoverAutoConnect("removeDevice.empty")
            BleForegroundServiceController
                .refreshFromAppHolder("removeDevice.empty")
        } else {
            BleMonitorDeviceStore.replaceAllFromCaches(list)
        }
        return removed
    }

    fun clearDevices(): Boolean {
        // Bonds and the bond-first state are left in place; the per-session reach sets, including
        // sync success, are cleared.
        logFile("#Clear all device >> removeBond=false")
        // Bond is user-controlled via explicit bind / removeDevice only — not clearDevice.
        val clear = AHDevicePlugin.getInstance().setDevices(null)
        BleMonitorDeviceStore.clear()
        stopLeftoverAutoConnect("clearDevices")
        clearSyncReachTracking()
        BleForegroundServiceController
            .refreshFromAppHolder("clearDevices")
        return clear
    }

    fun stopSync(tag: String): Boolean {
        logFile("#StopSync.Tag=$tag")
        NativeMockHandler.onStopSync()
        // Session state is cleared and bond-first waits and retries cancelled before the stop, and
        // the stop is marked intentional so keep-alive does not answer it with a reconnect.
        clearBondProbeSessionState()
        bondFirstAwaiting.clear()
        clearBondFirstCancelRetries()
        markIntentionalStopAutoConnect()
        val isStop = AHDevicePlugin.getInstance().stopAutoConnect()
        BleForegroundServiceController
            .refreshFromAppHolder("stopSync.$tag")
        return isStop
    }

    fun startConnect(
        device: BTDeviceInfo,
        bondMode: NativeBondHelper.BondPrepareMode = NativeBondHelper.BondPrepareMode.ENSURE,
    ): Boolean {
        // Prefers the RSSI of the latest scan result for the mac and falls back to the value
        // stored on the device.
        val rssi = NativeScanHandler.checkScanResult(device.macAddress)?.rssi ?: device.rssi
        logFile("#Connect.Request=${device.macAddress},rssi=$rssi,bondMode=$bondMode")
        SecureLog.i("#Connect.Request=", device.toString())
        stopLeftoverAutoConnect("startConnect")
        // Replacing the SDK device list with an empty one before the add leaves this device as the
        // only one auto-connect will handle.
        AHDevicePlugin.getInstance().setDevices(arrayListOf())
        AHDevicePlugin.getInstance().addDevice(device)
        // bondMode=SKIP: connect without preparing a bond.
        if (bondMode == NativeBondHelper.BondPrepareMode.SKIP) {
            // SKIP still goes through startAutoConnectRecovering, which itself starts bond-first
            // when no bind is running and the device is not system-bonded.
            return startAutoConnectRecovering("startConnect")
        }
        // The connect starts from the bond callback whatever bonded is, and the method returns
        // true before bonding ends.
        NativeBondHelper.prepareBond(
            device.macAddress,
            device.bleDevice,
            bondMode,
        ) { bonded ->
            logFile("#Connect.BondDone >> mac=${formatKey(device.macAddress)},bonded=$bonded")
            startAutoConnectRecovering("startConnect")
        }
        return true
    }

    /**
     * Switches the GATT link to the CGM being bound without stopping the SDK auto-connect.
     */
    fun reconnectBindKeepingService(macKey: String, device: BTDeviceInfo): Boolean {
        // If the manager was not Syncing, auto-connect is started and its result returned. If it
        // was, success depends only on finding and disconnecting the SDK's GATT, after which the
        // SDK's own auto-connect is left to reconnect to the device just added.
        val plugin = AHDevicePlugin.getInstance()
        plugin.addDevice(device)
        val hadService = plugin.managerStatus == BTManagerStatus.Syncing
        val gattCancelled = disconnectSdkGattKeepingService(device.macAddress ?: macKey)
        if (!hadService) {
            val started = startAutoConnectInternal("bindKeepService")
            logFile(
                "#Android.Bind.KeepService >> mac=$macKey,cancelled=$gattCancelled" +
                    ",wasRunning=false,started=$started",
            )
            return started
        }
        if (!gattCancelled) {
            logFile(
                "#Android.Bind.KeepService.fail >> mac=$macKey" +
                    ",reason=gattDisconnectFailed",
            )
            return false
        }
        logFile(
            "#Android.Bind.KeepService >> mac=$macKey,cancelled=true,wasRunning=true" +
                ",note=sdkWillReconnect",
        )
        return true
    }

    /** Disconnects the SDK's GATT for the mac via reflection, trying each known key form. */
    private fun disconnectSdkGattKeepingService(mac: String): Boolean {
        // Reads GattManager.getPendingGatt by reflection and tries the raw mac, its formatted and
        // parsed forms, the SDK map key, and the mac and broadcast id of any cached device with
        // the same key. A linked set keeps that order without duplicates; the first GATT found is
        // disconnected, and any reflection error returns false with a log line.
        if (mac.isBlank()) return false
        return try {
            val gattManagerClass = Class.forName("com.pridevan.plugin.ble.link.gatt.GattManager")
            val instance = gattManagerClass.getMethod("getInstance").invoke(null) ?: return false
            val getGatt = gattManagerClass.getDeclaredMethod("getPendingGatt", String::class.java).apply { isAccessible = true }
            val keys = linkedSetOf<String>().apply {
                add(mac)
                add(formatKey(mac))
                add(StringUtils.parseMac(mac))
                // A failure to build the SDK map key only drops that one form; the others are
                // still tried.
                try {
                    add(IBGattUtils.formatMapKey(mac))
                } catch (e: Exception) {
                }
            }
            val macKey = formatKey(mac)
            AHDevicePlugin.getInstance().deviceCaches?.forEach { info ->
                val cachedMacKey = formatKey(info.macAddress ?: "")
                val cachedBroadcastKey = formatKey(info.broadcastID ?: "")
                if (cachedMacKey == macKey || cachedBroadcastKey == macKey) {
                    info.macAddress?.takeIf { it.isNotBlank() }?.let { keys.add(it) }
                    info.broadcastID?.takeIf { it.isNotBlank() }?.let { keys.add(it) }
                }
            }
            for (key in keys) {
                val gatt = getGatt.invoke(instance, key) as? BluetoothGatt ?: continue
                gatt.disconnect()
                logFile("#Android.Bind.KeepService.gattDisconnect >> mac=${formatKey(mac)}")
                return true
            }
            false
        } catch (e: Exception) {
            logFile("#Android.Bind.KeepService.gattDisconnect.fail >> ${e.javaClass.simpleName}:${e.message}")
            false
        }
    }

    /**
     * Stops autoConnect while the manager is still Syncing.
     * Does NOT clear bond / removeDevice (only manager service stop).
     */
    fun stopLeftoverAutoConnect(reason: String): Boolean {
        // Does nothing and returns false unless the manager is Syncing; device list and bonds stay
        // as they are.
        val plugin = AHDevicePlugin.getInstance()
        val status = plugin.managerStatus
        if (status != BTManagerStatus.Syncing) return false
        logFile("#Sync.StopLeftover >> reason=$reason,state=Syncing")
        markIntentionalStopAutoConnect()
        val stopped = plugin.stopAutoConnect()
        BleForegroundServiceController.refreshFromAppHolder("stopLeftover.$reason")
        return stopped
    }

    fun resumeAutoConnect(reason: String): Boolean {
        logFile("#Connect.Resume >> reason=$reason,state=${checkManagerStatus()}")
        // Goes through the recovering path, so unbonded cached devices are sent to bond-first
        // before any connect.
        return startAutoConnectRecovering(reason)
    }

    /** Macs of cached devices that are not system-bonded yet (one per mac key). */
    private fun collectNeedSystemBondMacs(): List<String> {
        // The key of the chosen mac (macAddress first, else broadcastID) removes duplicates, so
        // two cache entries with the same key are checked and returned once.
        val eligible = AHDevicePlugin.getInstance().deviceCaches ?: return emptyList()
        val seen = HashSet<String>()
        val need = mutableListOf<String>()
        for (info in eligible) {
            val mac = info.macAddress?.takeIf { it.isNotBlank() }
                ?: info.broadcastID?.takeIf { it.isNotBlank() }
                ?: continue
            if (!seen.add(formatKey(mac))) continue
            if (NativeBondHelper.isSystemBonded(mac)) continue
            need.add(mac)
        }
        return need
    }

    /** Cancels delayed bond-first retries for macKey, or all of them when macKey is null. */
    fun clearBondFirstCancelRetries(macKey: String? = null) {
        // A null key cancels and forgets every retry and attempt counter; a key clears only its
        // own.
        if (macKey == null) {
            for (key in bondFirstCancelRetryRunnables.keys.toList()) {
                bondFirstCancelRetryRunnables.remove(key)?.let { mainHandler.removeCallbacks(it) }
            }
            bondFirstCancelRetryCount.clear()
            return
        }
        bondFirstCancelRetryRunnables.remove(macKey)?.let { mainHandler.removeCallbacks(it) }
        bondFirstCancelRetryCount.remove(macKey)
    }

    private fun bondFirstRetryBaseReason(reason: String): String {
        // Example: cancelRetry.cancelRetry.startSync becomes startSync, and a reason that is blank
        // after stripping becomes bondFirst, so the logs show the first trigger.
        var base = reason
        while (base.startsWith("cancelRetry.")) {
            base = base.removePrefix("cancelRetry.")
        }
        return base.ifBlank { "bondFirst" }
    }

    /**
     * Bond not complete → startSearchKeepCache, then retry bond-first after delayMs (5s by default)
     * until the device is system-bonded.
     */
    private fun scheduleBondFirstRetryAfterCancel(
        reason: String,
        macs: List<String>,
        connectViaRecovering: Boolean,
        delayMs: Long = BOND_FIRST_CANCEL_RETRY_DELAY_MS,
    ) {
        // For each mac: a bonded one clears its retries; one awaiting or bonding is skipped; any
        // other gets the next attempt number, its old retry replaced, a scan started that keeps
        // the cache, and new work posted after delayMs. The attempt count grows until
        // clearBondFirstCancelRetries resets it.
        val baseReason = bondFirstRetryBaseReason(reason)
        for (mac in macs) {
            val key = formatKey(mac)
            if (NativeBondHelper.isSystemBonded(mac)) {
                clearBondFirstCancelRetries(key)
                continue
            }
            if (key in bondFirstAwaiting || NativeBondHelper.isBondInProgress(mac)) {
                logFile(
                    "#Connect.BondFirst.retrySkip >> mac=$key" +
                        ",note=already_bonding_no_schedule,from=$baseReason",
                )
                continue
            }
            val attempt = bondFirstCancelRetryCount
                .getOrPut(key) { AtomicInteger(0) }
                .incrementAndGet()
            bondFirstCancelRetryRunnables.remove(key)?.let { mainHandler.removeCallbacks(it) }
            // A scan that fails to start is ignored; the retry is still posted.
            try {
                NativeScanHandler.startSearchKeepCache()
            } catch (e: Exception) {
            }
            val work = NativeSyncHandlerScheduleBondFirstRetryAfterCancelWork(
                key, mac, attempt, delayMs, baseReason, connectViaRecovering,
            )
            bondFirstCancelRetryRunnables[key] = work
            mainHandler.postDelayed(work, delayMs)
            logFile(
                "#Connect.BondFirst.retryScheduled >> mac=$key,attempt=$attempt" +
                    ",delayMs=$delayMs,from=$baseReason,note=until_bonded",
            )
        }
    }

    /**
     * Waits for each mac's advertisement, creates the bond, then starts auto-connect once every mac
     * has finished; macs that did not bond are retried.
     */
    fun runBondFirstThenConnect(
        reason: String,
        macs: List<String>,
        connectViaRecovering: Boolean,
    ): Boolean {
        // Cancels the queued keep-alive, marks each mac as awaiting, and shares two counters and
        // two lists across the per-mac callbacks. Each mac waits up to 7 s for an advertisement;
        // none means no bond attempt; otherwise the bond is ensured with the seen BluetoothDevice
        // and the result reaches onBondFirstResult. An empty list sets pending to 0, runs no
        // callback and never starts a connect.
        cancelKeepAliveAfterDisconnect("bondFirst.$reason")
        for (mac in macs) {
            bondFirstAwaiting.add(formatKey(mac))
        }
        logFile(
            "#Connect.BondFirst >> reason=$reason,count=${macs.size}" +
                ",mode=wait_adv_then_createBond_LE",
        )
        val pending = AtomicInteger(macs.size)
        val bondedOk = AtomicInteger(0)
        // Track macs that need delayed cancel+scan retry (createBond not yet done).
        val notBondedYet = CopyOnWriteArrayList<String>()
        // noAdv 不会触发 createBond。
        val noAdvMacs = CopyOnWriteArrayList<String>()
        for (mac in macs) {
            val macKey = formatKey(mac)
            NativeScanHandler.awaitAdvertisement(mac, BOND_FIRST_AWAIT_ADV_MS) { info ->
                val bleDevice = info?.bleDevice
                logFile(
                    "#Connect.BondFirst.adv >> mac=$macKey,seen=${info != null}" +
                        ",rssi=${info?.rssi ?: 0},hasBleDevice=${bleDevice != null}",
                )
                // A missing advertisement is recorded in both lists, so it counts as not bonded
                // and is later retried on the shorter 2.5 s delay.
                if (info == null) {
                    NativeScanHandler.stopSearch()
                    bondFirstAwaiting.remove(macKey)
                    noAdvMacs.add(mac)
                    notBondedYet.add(mac)
                    logFile(
                        "#Connect.BondFirst.noAdv >> mac=$macKey" +
                            ",note=skip_createBond_retry_wait_adv",
                    )
                    onOneMacFinished(pending, bondedOk, connectViaRecovering, reason, notBondedYet, noAdvMacs)
                    return@awaitAdvertisement
                }
                NativeScanHandler.stopSearch()
                NativeBondHelper.prepareBond(
                    mac,
                    bleDevice,
                    NativeBondHelper.BondPrepareMode.ENSURE,
                ) { bonded ->
                    BondFirstResultCallback(
                        macKey, bondedOk, notBondedYet, mac, pending, connectViaRecovering, reason, noAdvMacs,
                    ).invoke(bonded)
                }
            }
        }
        return true
    }

    /** Bond result of one mac in [runBondFirstThenConnect], reached through its BondFirstResultCallback. */
    fun onBondFirstResult(
        macKey: String,
        bondedOk: AtomicInteger,
        notBondedYet: CopyOnWriteArrayList<String>,
        mac: String,
        pending: AtomicInteger,
        connectViaRecovering: Boolean,
        reason: String,
        noAdvMacs: CopyOnWriteArrayList<String>,
        bonded: Boolean,
    ) {
        // The awaiting mark goes either way; success also counts the bond, cancels retries and
        // starts the fresh-bond grace, while failure records the mac for a retry.
        bondFirstAwaiting.remove(macKey)
        if (bonded) {
            bondedOk.incrementAndGet()
            clearBondFirstCancelRetries(macKey)
            noteFreshSystemBond(macKey)
        } else {
            notBondedYet.add(mac)
        }
        onOneMacFinished(pending, bondedOk, connectViaRecovering, reason, notBondedYet, noAdvMacs)
    }

    private fun onOneMacFinished(
        pending: AtomicInteger,
        bondedOk: AtomicInteger,
        connectViaRecovering: Boolean,
        reason: String,
        notBondedYet: CopyOnWriteArrayList<String>,
        noAdvMacs: CopyOnWriteArrayList<String>,
    ) {
        // decrementAndGet reaches 0 once, so only the last mac to finish starts the connect or
        // schedules retries. If any mac bonded, auto-connect starts and no retries are scheduled.
        // Example: three macs, one bonded, one without advertisement and one failed start
        // auto-connect and retry nothing.
        if (pending.decrementAndGet() != 0) return
        if (bondedOk.get() > 0) {
            val started = if (connectViaRecovering) {
                // The unlocked path skips the bond-first check, so this start cannot begin another
                // bond-first round.
                startAutoConnectRecoveringUnlocked("$reason.afterBond")
            } else {
                startAutoConnectInternal("$reason.afterBond")
            }
            logFile(
                "#Connect.BondFirst.done >> reason=$reason,started=$started" +
                    ",bondedOk=${bondedOk.get()}",
            )
            return
        }
        // A mac without advertisement is also in notBondedYet; the filter below keeps it out of
        // the 5 s group, so each mac is scheduled once.
        val notBonded = notBondedYet.distinct()
        val noAdvList = noAdvMacs.distinct()
        logFile(
            "#Connect.BondFirst.failed >> reason=$reason,failed=${notBonded.size}" +
                ",noAdv=${noAdvList.size},note=schedule_retry_until_bonded",
        )
        // Retry until systemBonded: 2.5s for macs without advertisement, 5s for the others.
        if (noAdvList.isNotEmpty()) {
            scheduleBondFirstRetryAfterCancel(reason, noAdvList, connectViaRecovering, BOND_FIRST_NO_ADV_RETRY_DELAY_MS)
        }
        val bondFailMacs = notBonded.filter { it !in noAdvList }
        if (bondFailMacs.isNotEmpty()) {
            scheduleBondFirstRetryAfterCancel(reason, bondFailMacs, connectViaRecovering)
        }
    }

    /**
     * Unless a bind is running, unbonded cached macs turn the call into a bond-first round that
     * connects once they finish; when all of them are already busy it returns true and starts
     * nothing.
     */
    private fun startAutoConnectRecovering(reason: String): Boolean {
        // Bond-first when any cached mac is not system-bonded.
        if (!NativeBindHandler.hasAnyBindRequest()) {
            val needBond = collectNeedSystemBondMacs()
            if (needBond.isNotEmpty()) {
                if (needBond.all { isBondFirstBusy(it) }) {
                    logFile(
                        "#Connect.BondFirst.skip >> reason=$reason,count=${needBond.size}" +
                            ",note=already_awaiting_bonding_or_retry_scheduled",
                    )
                    return true
                }
                return runBondFirstThenConnect(reason, needBond, connectViaRecovering = true)
            }
        }
        return startAutoConnectRecoveringUnlocked(reason)
    }

    /**
     * Tries to start; on failure stops any leftover Syncing session and tries once more; if that
     * also fails while the manager reports Syncing, the running session is adopted and the
     * foreground service started, otherwise false.
     */
    private fun startAutoConnectRecoveringUnlocked(reason: String): Boolean {
        if (startAutoConnectInternal(reason)) return true
        logFile("#Connect.Start.retry >> reason=$reason,firstStarted=false,state=${checkManagerStatus()}")
        stopLeftoverAutoConnect("$reason.retry")
        val retryStarted = startAutoConnectInternal("$reason.retry")
        if (retryStarted) return true
        val status = checkManagerStatus()
        if (status == BTManagerStatus.Syncing) {
            logFile("#Connect.AdoptExisting >> reason=$reason.retry,state=Syncing")
            BleForegroundServiceController.startIfMonitoring(AppHolder.context, "$reason.retry")
            return true
        }
        logFile("#Connect.Start.failed >> reason=$reason,started=false,state=$status")
        return false
    }

    private fun startAutoConnectInternal(reason: String): Boolean {
        // The scan mode is set before every start, so each new session uses the mode for the
        // current app state.
        applyBleScanModeForLifecycle("beforeStart.$reason")
        val started = AHDevicePlugin.getInstance().startAutoConnect(syncingListener)
        // The foreground monitoring service is only requested when the SDK reports that the start
        // succeeded.
        if (started) {
            BleForegroundServiceController.startIfMonitoring(AppHolder.context, reason)
        }
        return started
    }

    /**
     * Foreground uses LOW_LATENCY; otherwise (including true background per [ForegroundCheck])
     * uses BALANCED.
     */
    fun applyBleScanModeForLifecycle(reason: String) {
        // Example: in the foreground but flagged as true background still uses BALANCED; only
        // foreground without that flag gets LOW_LATENCY.
        val useLowLatency = ForegroundCheck.isForeground && !ForegroundCheck.isTrueBackground
        val mode = if (useLowLatency) ScanSettings.SCAN_MODE_LOW_LATENCY else ScanSettings.SCAN_MODE_BALANCED
        // A failure to set the mode is logged and swallowed, so the start goes ahead.
        runCatching {
            AHDevicePlugin.getInstance().setScanSettingsMode(mode)
            logFile(
                "#BleScanMode >> reason=$reason,foreground=$useLowLatency" +
                    ",mode=$mode",
            )
        }.onFailure { e ->
            logFile("#BleScanMode.failed >> reason=$reason,e=${e.message}")
        }
    }

    /** Marks stopAutoConnect as intentional for the next second so keep-alive does not react to it. */
    fun markIntentionalStopAutoConnect() {
        intentionalStopAutoConnect = true
        // Replacing the earlier reset keeps the flag set one second after the latest mark;
        // example: marks at 0 and 700 ms clear it at 1700 ms.
        intentionalStopResetRunnable?.let { mainHandler.removeCallbacks(it) }
        intentionalStopResetRunnable = Runnable { intentionalStopAutoConnect = false }
        mainHandler.postDelayed(intentionalStopResetRunnable!!, 1_000L)
    }
    /**
     * Only the latest reset runnable is kept, so markIntentionalStopAutoConnect can cancel it.
     */
    private var intentionalStopResetRunnable: Runnable? = null

    /**
     * The device argument is not used: the whole SDK auto-connect is stopped, marked intentional
     * first.
     */
    fun stopConnect(device: BTDeviceInfo, reason: String): Boolean {
        logFile("#StopSync.tag=$reason")
        markIntentionalStopAutoConnect()
        val isStop = AHDevicePlugin.getInstance().stopAutoConnect()
        BleForegroundServiceController.refreshFromAppHolder("stopConnect.$reason")
        return isStop
    }

    fun isConnected(device: BTDeviceInfo): Boolean {
        return AHDevicePlugin.getInstance().checkConnectState(device.macAddress) == BTConnectState.ConnectSuccess
    }

    fun exportFile(mac: String): File? {
        return AHDevicePlugin.getInstance().exportLogFile(mac)
    }

    fun notifyBluetoothStateChanged(state: Boolean) {
        // Dart receives the Bluetooth state as the text true or false under a fixed mac string.
        val stateText = when (state) {
            true -> "true"
            false -> "false"
        }
        val msg = NativeResponse(
            "00:00:00:00:00:00",
            NativeDataType.BluetoothState.type,
            stateText
        )
        eventSink?.success(msg.toJson())
        if (stateText == "true") {
            // Bluetooth on: restart auto-connect after preparing the bonds of cached devices.
            AHDevicePlugin.getInstance().stopAutoConnect()
            val macs = AHDevicePlugin.getInstance().deviceCaches
                ?.mapNotNull { it.macAddress }
                ?.filter { it.isNotBlank() }
                .orEmpty()
            if (macs.isEmpty()) {
                startAutoConnectInternal("btOn")
                return
            }
            NativeBondHelper.prepareBondForDevices(
                macs,
                NativeBondHelper.BondPrepareMode.ENSURE,
            ) {
                startAutoConnectInternal("btOn")
            }
        }
    }

    suspend fun pushSetting(setting: BTDeviceSyncSetting): NativeSetResponse {
        val deviceMac = setting.deviceMac
        // For a mac whose real data the mock layer ignores, a mock response is returned when one
        // is supplied; otherwise the real device is never contacted and a success response with
        // code 0 is returned.
        if (!deviceMac.isNullOrBlank() && NativeMockHandler.shouldIgnoreRealDeviceData(deviceMac)) {
            if (setting is AHCGMSetting) {
                NativeMockHandler.interceptPushSetting(setting)?.let { return it }
            }
            // Only the low byte of cmd is shown, upper-case hex with no padding; for example cmd
            // 10 is logged as 0xA.
            val cmdNote = if (setting is AHCGMSetting) {
                ",cmd=0x" + (setting.cmd and 0xff).toString(16).uppercase(Locale.ROOT)
            } else {
                ""
            }
            logFile("#Mock.Suppress.RealPushSetting >> mac=${formatKey(deviceMac)}$cmdNote")
            return NativeSetResponse(deviceMac, true, "0")
        }
        // The caller stays suspended until NativeSyncHandlerPushSettingListener resumes the
        // continuation; suspendCoroutine allows one resume only, and a listener that never calls
        // back leaves the caller suspended.
        return suspendCoroutine { continuation ->
            AHDevicePlugin.getInstance().pushSetting(
                setting.deviceMac,
                setting,
                NativeSyncHandlerPushSettingListener(setting, continuation),
            )
        }
    }

    /**
     * Passed to every startAutoConnect call, so all SDK updates for a session enter here.
     */
    private val syncingListener = object : OnSyncingListener {
        override fun onStateChanged(mac: String, state: BTConnectState) {
            // SDK callbacks are moved to the main thread before touching state or the event sink.
            // The package-qualified calls reach the full top-level handlers, not these overrides.
            runMainThread {
                com.lornevik.cgm.plugin.onStateChanged(mac, state)
            }
        }

        override fun onDeviceInfoUpdate(mac: String, info: BTDeviceInfo) {
            runMainThread {
                // Device info reaches Dart under the parsed mac before the top-level handler runs.
                notifyDataChanged(StringUtils.parseMac(mac), info, NativeDataType.DeviceInfo)
                com.lornevik.cgm.plugin.onDeviceInfoUpdate(mac, info)
            }
        }

        override fun onDeviceDataUpdate(mac: String, data: IDeviceData) {
            runMainThread {
                com.lornevik.cgm.plugin.onDeviceDataUpdate(mac, data)
            }
        }
    }

    fun notifyStateChanged(mac: String, state: BTConnectState) {
        // On ConnectSuccess the mac becomes the pending scope and the cache is loaded and pruned,
        // so events for macs outside the new scope are removed before Dart pulls. A bind
        // connection waits for its secret key instead of opening a sync session. Every state,
        // including ones not handled here, is then sent to Dart.
        if (state == BTConnectState.ConnectSuccess) {
            updatePendingScopeMac(formatKey(mac))
            ensurePendingLoaded()
            prunePendingSyncEvents()
            // bind-step2 is not sync: wait for the secret key instead of starting a sync session.
            val macKey = formatKey(mac)
            if (NativeBindHandler.hasBindRequest(macKey)) {
                logFile(
                    "#BindRequest.ConnectSuccess >> mac=$macKey" +
                        ",awaitSecretKey=true",
                )
                NativeBindHandler.onBindConnectSuccessAwaitingSecretKey(mac)
            } else {
                SyncSessionManager.markFreshConnect(macKey)
            }
            BleForegroundServiceController.startIfMonitoring(AppHolder.context, "connectSuccess")
        } else if (state == BTConnectState.Disconnect) {
            SyncSessionManager.onDisconnect(mac, state.name)
            // Keep the foreground service running so reconnect can run in background.
            BleForegroundServiceController.updateConnectionFromAppHolder(false, "disconnect")
            BleForegroundServiceController.ensureRunningOnBackground("disconnect")
        }
        val msg = NativeResponse(
            mac,
            NativeDataType.ConnectState.type,
            state.name
        )
        eventSink?.success(msg.toJson())
    }

    fun notifySyncSessionEvent(mac: String, dataType: NativeDataType, payload: Map<String, Any?>) {
        runMainThread {
            // The top-level handler takes payload before dataType, the reverse of this method's
            // order.
            com.lornevik.cgm.plugin.notifySyncSessionEvent(mac, payload, dataType)
        }
    }

    fun deliverMockConnectState(displayMac: String, state: BTConnectState) {
        // Mock states go to Dart under the display mac as given, on the main thread, without
        // touching sync or foreground-service state.
        runMainThread {
            val msg = NativeResponse(
                displayMac,
                NativeDataType.ConnectState.type,
                state.name,
            )
            eventSink?.success(msg.toJson())
        }
    }

    fun deliverMockDeviceInfo(sdkMac: String, info: NativeDeviceInfo) {
        runMainThread {
            // Mock data is sent under the formatted key with no eventId and is not cached, so Dart
            // has nothing to ack for it.
            val macKey = formatKey(sdkMac)
            notifyDataChanged(macKey, info, NativeDataType.DeviceInfo)
        }
    }

    fun deliverMockHistory(sdkMac: String, summary: HistorySummary) {
        runMainThread {
            val macKey = formatKey(sdkMac)
            notifyDataChanged(macKey, summary, NativeDataType.HistoryData)
        }
    }

    fun deliverMockSampling(sdkMac: String, batch: HfSamplingBatch) {
        runMainThread {
            val macKey = formatKey(sdkMac)
            notifyDataChanged(macKey, batch, NativeDataType.HfSampling)
        }
    }

    fun deliverMockBloodSugar(sdkMac: String, data: BloodSugarData) {
        runMainThread {
            val macKey = formatKey(sdkMac)
            notifyDataChanged(macKey, data, NativeDataType.BloodSugar)
        }
    }

    fun notifyDataChanged(
        mac: String,
        data: Any?,
        type: NativeDataType,
        eventId: String? = null,
    ) {
        // Data is Gson JSON, and a null data becomes the text null; eventId is only set for events
        // that also sit in the pending cache. Without a listener the message is dropped.
        val msg = NativeResponse(
            mac,
            type.type,
            Gson().toJson(data),
            eventId,
        )
        eventSink?.success(msg.toJson())
    }

    private fun postTestData(historyData: AHCGMHistory, deviceID: String) {
        // Turns an SDK history record into a HistorySummary and sends it under the parsed deviceID
        // as history data, with no eventId and no caching.
        HistorySummary.transform(historyData, deviceID).apply {
            notifyDataChanged(StringUtils.parseMac(deviceID), this, NativeDataType.HistoryData)
        }
    }

    private fun callbackTestData() {
    }
}
