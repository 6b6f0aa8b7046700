package com.lornevik.cgm.plugin

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.pridevan.plugin.ble.AHDevicePlugin
import com.pridevan.plugin.ble.OnSearchingListener
import com.pridevan.plugin.ble.data.BTDeviceInfo
import com.pridevan.plugin.ble.data.BTDeviceType
import com.pridevan.plugin.ble.data.BTScanFilter
import com.lornevik.cgm.plugin.model.NativeScanResult
import com.lornevik.cgm.utils.StringUtils
import io.flutter.plugin.common.EventChannel
import java.util.concurrent.ConcurrentSkipListMap

object NativeScanHandler : NativeEventHandler(), EventChannel.StreamHandler  {
    /** Poll interval while awaiting an advertisement. */
    private const val AWAIT_ADV_POLL_MS = 200L

    private var eventSink: EventChannel.EventSink? = null

    private var map = ConcurrentSkipListMap<String, BTDeviceInfo>()

    /** Bonded advertisement cached by MAC; populated during scan and cleared by [startSearch]. */
    private val bondedAdvByMac = ConcurrentSkipListMap<String, BTDeviceInfo>()

    /** Latest advertisement RSSI by MAC, updated in [callbackScanResult]. */
    private val lastRssiByMac = ConcurrentSkipListMap<String, Int>()

    /** Main-looper handler used to poll for advertisements. */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var testMac = arrayOf(
        "A4C1388A5212",
        "A4C138E36C8D",
    )

    private val scanListener = object : OnSearchingListener {
        override fun onSearchResults(info: BTDeviceInfo?) {
            info?.let {
                // Scan results are delivered on the main thread.
                runMainThread {
                    callbackScanResult(it)
                }
            }
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        // After cancel, scan results are still cached but only logged.
        eventSink = null
    }

    fun startSearch(): Boolean {
        map.clear()
        bondedAdvByMac.clear()
        logFile("#StartSearch,ts=${System.currentTimeMillis()}")
        stopSearch()
        BTScanFilter().apply {
            scanMode = 2
        }.let {
            return AHDevicePlugin.getInstance().searchDevice(it, scanListener)
        }
    }

    fun stopSearch(): Boolean {
        logFile("#StopSearch,ts=${System.currentTimeMillis()}")
        return AHDevicePlugin.getInstance().stopSearch()
    }

    /**
     * Same as [startSearch] but keeps [map] and [bondedAdvByMac] so a cached scan response
     * can still satisfy [checkScanResult].
     */
    fun startSearchKeepCache(): Boolean {
        logFile("#StartSearch.keepCache,ts=${System.currentTimeMillis()}")
        AHDevicePlugin.getInstance().stopSearch()
        BTScanFilter().apply {
            scanMode = 2
        }.let {
            return AHDevicePlugin.getInstance().searchDevice(it, scanListener)
        }
    }

    /**
     * Waits until a scan response for [mac] is cached (via [checkScanResult]), or [timeoutMs] elapses,
     * in which case [onDone] receives null. Does not call [stopSearch].
     * If the advertisement is already cached, [onDone] runs on the main thread with the cached [BTDeviceInfo].
     */
    fun awaitAdvertisement(
        mac: String,
        timeoutMs: Long = 3500,
        onDone: (BTDeviceInfo?) -> Unit
    ) {
        val key = formatKey(mac)
        // A cached hit returns without starting a scan, so the scan state stays as it is.
        checkScanResult(mac)?.let { cached ->
            logFile("#Scan.Await.hit >> mac=$key,cached=true,rssi=${cached.rssi}")
            runMainThread { onDone(cached) }
            return
        }

        // The caches are kept so results seen before this call still count; the scan keeps running
        // after onDone.
        startSearchKeepCache()

        // Uptime, not wall-clock time, so clock changes do not move the deadline. With the default
        // 3500 ms and 200 ms polls, there are at most about 18 checks.
        val deadline = SystemClock.uptimeMillis() + timeoutMs
        val tick = object : Runnable {
            override fun run() {
                // The hit check runs before the deadline check, so a result found on the last tick
                // is still delivered.
                checkScanResult(mac)?.let { hit ->
                    logFile("#Scan.Await.hit >> mac=$key,cached=false,rssi=${hit.rssi}")
                    // Runs on the main looper because every tick is posted to mainHandler.
                    onDone(hit)
                    return
                }
                if (SystemClock.uptimeMillis() >= deadline) {
                    logFile("#Scan.Await.timeout >> mac=$key,timeoutMs=$timeoutMs")
                    onDone(null)
                    return
                }
                mainHandler.postDelayed(this, AWAIT_ADV_POLL_MS)
            }
        }
        mainHandler.postDelayed(tick, AWAIT_ADV_POLL_MS)
    }

    fun checkScanResult(mac: String): BTDeviceInfo? {
        val key = formatKey(mac)
        // An entry in map wins over a bonded one for the same key.
        return map[key] ?: bondedAdvByMac[key]
    }

    /** Latest advertisement RSSI when present, else SDK [BTDeviceInfo.rssi]. */
    fun resolveRssi(device: BTDeviceInfo): Int {
        val key = formatKey(device.macAddress ?: "")
        return lastRssiByMac[key] ?: device.rssi
    }

    /**
     * Latest RSSI dBm for [mac], or 0 if not seen in scan or SDK info.
     */
    fun resolveRssiForMac(mac: String): Int {
        val key = formatKey(mac)
        val fromMap = map[key]
        val rssiDbm = lastRssiByMac[key]
            ?: fromMap?.rssi
        // Zero means unknown. bondedAdvByMac is not consulted here, although lastRssiByMac is also
        // filled from bonded advertisements.
        return rssiDbm ?: 0
    }

    private fun toScanResult(device: BTDeviceInfo): NativeScanResult {
        val deviceName = StringUtils.normalizeBleDeviceName(device.deviceName).ifEmpty { "N/A" }
        val mac = device.macAddress.uppercase()
        return NativeScanResult(
            mac = mac,
            name = deviceName,
            rssi = device.rssi,
            service = "N/A",
            manufactureData = device.manufactureData?.toString() ?: "",
            deviceType = device.deviceType,
            deviceKey = mac,
        )
    }

    fun callbackScanResult(info: BTDeviceInfo): Unit {
        // testMac entries are compared against this formatted key, not against the raw address.
        val mac = formatKey(info.macAddress)

        // Only device type 5 or a test MAC with a non-empty name is reported.
        if ((info.deviceType == BTDeviceType.BloodGlucoseMeter.value || testMac.contains(mac)) && !info.deviceName.isNullOrEmpty()){
            val advManufactureData = info.manufactureData
            // Advertisements whose manufacturer data ends with this suffix are cached only in
            // bondedAdvByMac, never in map, and still reach Flutter through
            // notifyBondedAdvertisement.
            if (advManufactureData != null && advManufactureData.endsWith("494401")) {
                bondedAdvByMac[mac] = info
                lastRssiByMac[mac] = info.rssi
                logFile("ScanResp.filter with bond state->${formatInfo(info)}")
                notifyBondedAdvertisement(info)
                return
            }

            // The RSSI is recorded before the event is sent, so resolveRssi sees it even when no
            // listener is attached.
            lastRssiByMac[mac] = info.rssi
            logFile("ScanResp->${formatInfo(info)}")
            map[mac] = info
            val result = toScanResult(info)
            // With no listener, the result is only logged but stays in map for checkScanResult.
            eventSink?.success(result.toJson()) ?: run {
                logFile("failed to callback scan results,no event handler >> ${formatInfo(info)}")
            }
        }
    }

    private fun notifyBondedAdvertisement(info: BTDeviceInfo) {
        val result = toScanResult(info)
        eventSink?.success(result.toJson()) ?: run {
            logFile("failed to callback bonded adv,no event handler >> ${formatInfo(info)}")
        }
    }
}
