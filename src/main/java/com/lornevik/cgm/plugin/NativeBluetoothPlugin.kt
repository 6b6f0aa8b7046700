/*
 * Connects the Flutter side of the app to the native Bluetooth glucose-monitor code. When the
 * engine attaches, it opens one method channel and three event channels (scan, sync, bind), each
 * event channel streamed by a singleton handler object. Each Dart call is matched to a
 * NativeMethod by name, its arguments are read directly or decoded from JSON strings with Gson
 * into model types, and the work is handed to the scan, bind and sync handlers,
 * SyncSessionManager, the bond helper or the foreground-service controller. Every branch answers
 * through its Result, some later from a callback posted to the main looper. Engine attach must
 * come before any call, and activity attach before the branches that touch the activity.
 */
package com.lornevik.cgm.plugin

import androidx.annotation.NonNull
import android.app.Activity
import com.pridevan.plugin.ble.AHDevicePlugin
import com.pridevan.plugin.ble.data.BTDeviceInfo
import com.pridevan.plugin.ble.data.BTDeviceSyncSetting
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import com.google.gson.reflect.TypeToken
import com.lornevik.cgm.app.AppLocaleStore
import com.lornevik.cgm.plugin.model.BloodSugarData
import com.lornevik.cgm.plugin.model.DataReport
import com.lornevik.cgm.plugin.model.NativeBleDevice
import com.lornevik.cgm.plugin.model.NativeScanResult
import com.lornevik.cgm.plugin.model.NativeSetResponse
import com.lornevik.cgm.plugin.model.NativeSetting
import com.lornevik.cgm.plugin.sync.SyncSessionManager
import com.lornevik.cgm.service.BleForegroundServiceController
import com.lornevik.cgm.service.BleMonitoringNotificationManager
import com.lornevik.cgm.utils.AppUtils
import com.lornevik.cgm.utils.FileHandler
import com.lornevik.cgm.utils.LogPrivacy
import com.lornevik.cgm.utils.SecureLog
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File

/**
 * Method channel class of native plugin.
 */
class NativeBluetoothPlugin : NativeEventHandler(), FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * These channel names must match the strings used on the Dart side exactly, or Dart calls and
     * event subscriptions find no native handler.
     */
    private val METHOD_CHANNEL_BLUETOOTH = "flutter:native/plugin/bluetooth"
    private val EVENT_CHANNEL_SCAN = "flutter:native/event/scan"
    private val EVENT_CHANNEL_SYNC = "flutter:native/event/sync"
    private val EVENT_CHANNEL_BIND = "flutter:native/event/bind"

    // key
    private val KEY_SCAN_RESULT = "scanResult"
    /**
     * Argument keys read from MethodCall. The deviceInfo, devices, settingInfo, scanResult and
     * dataReport values arrive as JSON strings that Gson decodes here.
     */
    private val KEY_DEVICE_INFO = "deviceInfo"
    private val KEY_DEVICES = "devices"
    private val KEY_FILE_PATH = "filePath"
    private val KEY_SETTING_INFO = "settingInfo"
    private val KEY_OPTIONS = "options"
    private val KEY_FILE_TYPE = "fileType"
    private val KEY_LOG_MESSAGE = "logMessage"
    private val KEY_DATA_REPORT = "dataReport"
    private val KEY_MAC = "mac"
    private val KEY_EVENT_ID = "eventId"
    private val KEY_EVENT_IDS = "eventIds"

    /**
     * Assigned in onAttachedToEngine and read again in onDetachedFromEngine, so a detach without a
     * prior attach throws UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel

    private lateinit var scanChannel: EventChannel

    private lateinit var syncChannel: EventChannel

    private lateinit var bindChannel: EventChannel

    /**
     * Used to move the task to the back, share files and start settings screens. It is replaced on
     * every attach or reattach.
     */
    private lateinit var activity: Activity

    /**
     * The application context from the engine binding, not the activity, so the locale and
     * notification calls can use it even while no activity is attached.
     */
    private lateinit var context: android.content.Context

    /**
     * The method handler and the three stream handlers are registered before the pending-flush
     * bridge, so Dart-side listeners can be set up as soon as the engine binds.
     */
    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, METHOD_CHANNEL_BLUETOOTH)
        channel.setMethodCallHandler(this)
        syncChannel = EventChannel(flutterPluginBinding.binaryMessenger, EVENT_CHANNEL_SYNC)
        syncChannel.setStreamHandler(NativeSyncHandler)
        scanChannel = EventChannel(flutterPluginBinding.binaryMessenger, EVENT_CHANNEL_SCAN)
        scanChannel.setStreamHandler(NativeScanHandler)
        bindChannel = EventChannel(flutterPluginBinding.binaryMessenger, EVENT_CHANNEL_BIND)
        bindChannel.setStreamHandler(NativeBindHandler)

        context = flutterPluginBinding.applicationContext
        // 注册推送缓存
        PendingFlushBridge.register {
            // The registered callback may run on any thread, so the channel call is posted to the
            // main looper, the thread Flutter channels must be used from. The call sends no
            // arguments and all three reply callbacks are empty, so it only signals Dart and
            // discards any answer.
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                channel.invokeMethod("requestPendingFlush", null, object : MethodChannel.Result {
                    override fun success(result: Any?) {}
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                    override fun notImplemented() {}
                })
            }
        }
    }

    /**
     * The bridge is unregistered first, so no new flush request is queued against a channel whose
     * handlers are being cleared.
     */
    override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
        // 注销推送缓存桥
        PendingFlushBridge.unregister()
        channel.setMethodCallHandler(null)
        scanChannel.setStreamHandler(null)
        bindChannel.setStreamHandler(null)
        syncChannel.setStreamHandler(null)
    }

    /**
     * Each branch must answer its Result exactly once, because Flutter throws if a reply is
     * submitted twice. A name that NativeMethod cannot parse is logged and answered with
     * notImplemented, so Dart receives a not-implemented reply for it.
     */
    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        val method = NativeMethod.parseMethodName(call.method)
        if (method == null) {
            SecureLog.e("BT-BLE", "onMethodCall.notImplemented >> ${call.method}");
            result.notImplemented()
            return
        }
        when(method){
                   NativeMethod.MoveToBackground -> {
                SecureLog.e("BT-BLE", "MoveToBackground >>>");
                // moveTaskToBack(true) sends the whole task to the background without finishing
                // the activity, so the Flutter engine keeps running.
                activity.moveTaskToBack(true);
                AHDevicePlugin.getInstance().appendlog("moveToBackground.....")
                result.success(true);
            }
            NativeMethod.GetPlatformVersion -> {
                // The reply is the OS release string with a prefix, for example "Android 14".
                result.success("Android ${android.os.Build.VERSION.RELEASE}")
            }
            NativeMethod.StartSearch -> {
                val searchResult = NativeScanHandler.startSearch()
                result.success(searchResult)
            }
            NativeMethod.StopSearch -> {
                val stopResult = NativeScanHandler.stopSearch()
                result.success(stopResult)
            }
            NativeMethod.SendBindRequest -> {
                // Only a real Boolean true enables skipping the system pairing. A missing value,
                // the string "true" or the number 1 all compare unequal and give false.
                val skipSystemPair = call.argument<Any?>("skipSystemPair") == true
                // A missing scanResult argument yields null, which is answered as success(false)
                // rather than as an error, so Dart must check the returned value.
                val info = parseScanResult(call, result)
                if (info != null) {
                    val bindResult = NativeBindHandler.sendRequest(info, skipSystemPair)
                    result.success(bindResult)
                } else {
                    result.success(false)
                }

            }
            NativeMethod.CancelBindRequest -> {
                val info = parseScanResult(call, result)
                if (info != null) {
                    val cancelResult = NativeBindHandler.cancelRequest(info)
                    result.success(cancelResult)
                } else {
                    result.success(false)
                }
            }
            NativeMethod.CheckState -> {
                val info = parseDeviceInfo(call, result)
                if (info != null){
                    // The reply is whatever isConnected reports for the decoded device, and false
                    // when deviceInfo is missing.
                    val deviceState = NativeSyncHandler.isConnected(info)
                    result.success(deviceState)
                } else {
                    result.success(false)
                }
            }
            NativeMethod.StartConnect -> {
                val info = parseDeviceInfo(call, result)
                if (info != null) {
                    val connectResult = NativeSyncHandler.startConnect(info)
                    result.success(connectResult)
                }  else {
                    result.success(false)
                }

            }
            NativeMethod.StopConnect -> {
                // 创建断开连接
                val info = parseDeviceInfo(call, result)
                if (info != null) {
                    // "App" is passed as the origin tag of this disconnect, to set it apart from
                    // disconnects started natively.
                    val disConnectResult = NativeSyncHandler.stopConnect(info, "App")
                    result.success(disConnectResult)
                } else {
                    result.success(false)
                }

            }
            NativeMethod.RemoveDevice -> {
                val info = parseDeviceInfo(call, result)
                if (info != null) {
                    val removeResult = NativeSyncHandler.removeDevice(info)
                    result.success(removeResult)
                } else {
                    result.success(false)
                }

            }
            NativeMethod.RemoveSystemBond -> {
                val mac = call.argument<String>(KEY_MAC) ?: ""
                if (mac.isBlank()) {
                    result.success(false)
                } else {
                    // Removal is only tried for a device the system reports as bonded. A device
                    // that was not bonded therefore returns false, the same as a failed removal,
                    // and only the log line tells the two cases apart.
                    val wasBonded = NativeBondHelper.isSystemBonded(mac)
                    val unbonded = if (wasBonded) NativeBondHelper.removeBondForMac(mac) else false
                    SecureLog.e("BT-BLE", "#RemoveSystemBond >> mac=${mac},bonded=${wasBonded},removed=${unbonded}");
                    AHDevicePlugin.getInstance().appendlog("#RemoveSystemBond >> mac=${mac},bonded=${wasBonded},removed=${unbonded}");
                    result.success(unbonded)
                }
            }
            NativeMethod.IsSystemBonded -> {
                val mac = call.argument<String>(KEY_MAC) ?: ""
                // Short-circuiting keeps a blank MAC from reaching the bond helper, so a missing
                // key returns false.
                result.success(mac.isNotBlank() && NativeBondHelper.isSystemBonded(mac))
            }
            NativeMethod.ClearDevices -> {
                val clearResult = NativeSyncHandler.clearDevices()
                result.success(clearResult)
            }
            NativeMethod.StartSync -> {
                // Order matters: the devices sent by Dart are added to NativeSyncHandler first,
                // the monitor store is then rebuilt from the library's pairing caches, and only
                // after that is sync started. A null cache leaves the store as it was.
                parseDevices(call)
                // 使用库内配对缓存更新监测设备映射
                AHDevicePlugin.getInstance().getDeviceCaches()?.let {
                    BleMonitorDeviceStore.replaceAllFromCaches(it)
                }
                val syncResult = NativeSyncHandler.startSync(true)
                result.success(syncResult)
            }
            NativeMethod.BootstrapBleReconnect -> {
                // Without a reason argument, the attempt is tagged "flutter".
                val reason = call.argument<String>("reason") ?: "flutter"
                val bootstrapResult = BleReconnectBootstrap.attempt(reason)
                result.success(bootstrapResult)
            }
            NativeMethod.StopSync -> {
                // "#" is the reason tag passed when Dart stops the sync.
                val stopResult = NativeSyncHandler.stopSync("#")
                result.success(stopResult)
            }
            NativeMethod.CheckBluetoothState -> {
                val checkResult = NativeSyncHandler.isBluetoothAvailable()
                result.success(checkResult)
            }
            NativeMethod.SyncHistoryData -> {
                val info = parseDeviceInfo(call, result)
                if (info != null){
                    // The reply arrives later from the catch-up callback and is posted back to the
                    // main looper before Result is answered. Unlike the other device branches, a
                    // missing deviceInfo is answered with notImplemented instead of false.
                    runMainThread {
                        SyncSessionManager.requestHistoryCatchUp(info.macAddress) { map ->
                            android.os.Handler(android.os.Looper.getMainLooper()).post {
                                result.success(map)
                            }
                        }
                    }
                } else {
                    result.notImplemented()
                }
            }
            NativeMethod.PullPendingDeviceInfo -> {
                // Pending device info and sync events are held natively until Dart pulls them and
                // confirms them through the matching Ack methods.
                result.success(NativeSyncHandler.pullPendingDeviceInfo())
            }
            NativeMethod.AckPendingDeviceInfo -> {
                val mac = call.argument<String>(KEY_MAC) ?: ""
                result.success(NativeSyncHandler.ackPendingDeviceInfo(mac))
            }
            NativeMethod.PullPendingSyncEvents -> {
                result.success(NativeSyncHandler.pullPendingSyncEvents())
            }
            NativeMethod.AckPendingSyncEvent -> {
                val eventId = call.argument<String>(KEY_EVENT_ID) ?: ""
                result.success(NativeSyncHandler.ackPendingSyncEvent(eventId))
            }
            NativeMethod.AckPendingSyncEvents -> {
                // A missing list becomes empty, and entries that are not strings are dropped, so
                // ["a", 3, null] acknowledges only "a".
                val ids = (call.argument<List<*>>(KEY_EVENT_IDS) ?: emptyList<String>())
                    .filterIsInstance<String>()
                result.success(NativeSyncHandler.ackPendingSyncEvents(ids))
            }
            NativeMethod.SetSyncConfig -> {
                // Arguments that are not a map are passed on as null, and the reply is true either
                // way.
                val map = call.arguments as? Map<*, *>
                SyncSessionManager.setSyncConfig(map)
                result.success(true)
            }
            NativeMethod.SetAppLifecycle -> {
                // Without a state argument, the lifecycle is reported as "resumed".
                val state = call.argument<String>("state") ?: "resumed"
                SyncSessionManager.setAppLifecycle(state)
                result.success(true)
            }
            NativeMethod.SetAppLocale -> {
                val lang = call.argument<String>("languageCode") ?: "en"
                // The language code is saved before the channels and the monitoring notification
                // are rebuilt, so those calls see the new value. It defaults to "en".
                AppLocaleStore.save(context, lang)
                BleMonitoringNotificationManager.ensureChannels(context)
                BleForegroundServiceController.refreshMonitoringNotification(context)
                result.success(true)
            }
            NativeMethod.GetSyncSessionState -> {
                // The MAC may be null here and is passed on unchanged.
                val mac = call.argument<String>(KEY_MAC)
                result.success(SyncSessionManager.getSyncSessionState(mac))
            }
            NativeMethod.GetLinkStates -> {
                result.success(NativeSyncHandler.getLinkStates())
            }
            NativeMethod.StartExpirationSilentSync -> {
                val mac = call.argument<String>(KEY_MAC) ?: ""
                // Sizes that are missing are passed on as 0. The reply is whatever packet
                // startExpirationSilentSync returns.
                val histSize = call.argument<Int>("historySize") ?: 0
                val rawSize = call.argument<Int>("rawSize") ?: 0
                val packet = SyncSessionManager.startExpirationSilentSync(mac, histSize, rawSize)
                result.success(packet)
            }
            NativeMethod.AbortExpirationSilentSync -> {
                val mac = call.argument<String>(KEY_MAC) ?: ""
                val reason = call.argument<String>("reason") ?: "abort"
                result.success(SyncSessionManager.abortExpirationSilentSync(mac, reason))
            }
            NativeMethod.RequestHistoryCatchUp -> {
                val mac = call.argument<String>(KEY_MAC)
                // Unlike SyncHistoryData, this takes a bare MAC that may be null. The map from the
                // callback is posted to the main looper before it answers Result.
                SyncSessionManager.requestHistoryCatchUp(mac) { map ->
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        result.success(map)
                    }
                }
            }
            NativeMethod.RequestSamplingSync -> {
                val mac = call.argument<String>(KEY_MAC)
                // The sampling data comes back asynchronously and is answered on the main looper,
                // like the history catch-up.
                SyncSessionManager.requestSamplingSync(mac) { data ->
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        result.success(data)
                    }
                }
            }
            NativeMethod.UpdateMonitoringGlucose -> {
                // Keep the foreground notification in sync with the latest glucose value.
                val highlightUtc = call.argument<Number>("highlightUtc")?.toLong()?.takeIf { it > 0 }
                val utcMs = highlightUtc
                    ?: call.argument<Number>("utc")?.toLong()
                    ?: 0L
                val value = call.argument<Double>("value") ?: 0.0
                val deviceMac = call.argument<String>("deviceMac") ?: ""
                val sampleIntervalSec = call.argument<Number>("sampleIntervalSec")?.toInt() ?: 0
                // The sample-interval cache is updated only when both the device MAC and a
                // positive interval are given, even if no glucose value follows.
                if (deviceMac.isNotBlank() && sampleIntervalSec > 0) {
                    DeviceSampleIntervalCache.update(deviceMac, sampleIntervalSec)
                }
                // The notification update is skipped unless both the time and the value are
                // positive, yet the call still answers true.
                if (utcMs > 0L && value > 0) {
                    // The reading's time is passed in seconds, so utcMs 120000 becomes 120. The
                    // remaining fields are fixed constants.
                    val data = BloodSugarData(
                        value,
                        utcMs / 1000,
                        180,
                        0,
                        0,
                        0.0,
                        0,
                        0,
                        0,
                        0.0,
                        0.0,
                        0.0
                    )
                    // This reads activity.applicationContext, so it needs an activity attached,
                    // unlike SetAppLocale, which uses the stored context.
                    BleForegroundServiceController.onGlucoseReceived(
                        activity.applicationContext, data, false
                    )
                }
                result.success(true)
            }
            NativeMethod.ExportLog -> {
                val info = parseDeviceInfo(call, result)
                if (info != null) {
                    // The reply is true when NativeSyncHandler exported a file for this MAC and
                    // the share was started, and false when no file was exported.
                    val logFile = shareFile(info.macAddress)
                    result.success(logFile)
                } else {
                    result.success("")
                }

            }
            NativeMethod.WriteLog -> {
                val message = parseLogMessage(call, result)
                if (message != null) {
                    // The message is redacted inside writeLog before it reaches the library's disk
                    // log.
                    val writeResult = writeLog(message)
                    result.success(writeResult)
                } else {
                    result.success("")
                }
            }
            NativeMethod.PushSetting -> {
                val setting = parseSettingInfo(call, result)
                if (setting != null) {
                    // The reply is the JSON form of the setting response. When parsing fails, an
                    // empty NativeSetResponse with success false is sent instead, so Dart always
                    // gets the same JSON shape.
                    runMainThread {
                        val setResponse = NativeSyncHandler.pushSetting(setting)
                        val response = setResponse.toJson()
                        result.success(response)
                    }
                } else {
                    val response = NativeSetResponse("", false, "").toJson()
                    result.success(response)
                }
            }
            NativeMethod.GetLogFile -> {
                val info = parseDeviceInfo(call, result)
                if (info != null) {
                    // file type is read but not used for filtering
                    call.argument<Int>(KEY_FILE_TYPE)?.toInt()
                    // A null list and an empty list both answer with formatFiles of an empty list,
                    // so Dart receives one shape whether or not logs exist.
                    val logFiles = FileHandler.getLogFiles(info.macAddress)
                    if (logFiles != null && logFiles.isNotEmpty()){
                        result.success(formatFiles(logFiles))
                    } else {
                        result.success(formatFiles(ArrayList()))
                    }
                } else {
                    result.success(formatFiles(ArrayList()))
                }
            }
            NativeMethod.ShareFile -> {
                // A null path, whether the key is absent or its value is null, answers false
                // without touching the activity.
                val filePath = parseFilePath(call)
                if (filePath != null) {
                    log("share data file >> ${filePath}")
                    val file = File(filePath)
                    val shared: Boolean = AppUtils.share(activity, file, 100)
                    result.success(shared)
                } else {
                    result.success(false)
                }
            }
            NativeMethod.ShareData -> {
                val report = parseDataReport(call)
                if (report != null) {
                    log("share data >> ${report}")
                    // saveDataFile may return null, in which case the reply is null. Otherwise it
                    // is the file formatted by formatFile.
                    val file = AppUtils.saveDataFile(report)
                    val filePath = file?.let { formatFile(it) }
                    result.success(filePath)
                } else {
                    result.success(false)
                }
            }
            NativeMethod.OpenSystemSettings -> {
                try {
                    // NEW_TASK is added so the settings screen opens in its own task. Any
                    // exception, including a missing settings activity or an activity not yet
                    // attached, is caught and answered with false.
                    val intent = android.content.Intent(android.provider.Settings.ACTION_SETTINGS)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                    result.success(true)
                } catch (e: Exception) {
                    log("openSystemSettings failed >> ${e.message}")
                    result.success(false)
                }
            }
            NativeMethod.OpenBluetoothSettings -> {
                try {
                    val intent = android.content.Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                    result.success(true)
                } catch (e: Exception) {
                    log("openBluetoothSettings failed >> ${e.message}")
                    result.success(false)
                }
            }
            else -> {
                // Reached for NativeMethod values that none of the branches above handles.
                result.notImplemented()
            }
        }
    }

    /**
     * Only the mac field of the decoded scan result is used. The device object itself comes from
     * NativeScanHandler's lookup by that MAC, so a MAC that the lookup does not resolve yields
     * null.
     */
    private fun parseScanResult(@NonNull call: MethodCall, @NonNull result: Result): BTDeviceInfo? {
        if (!call.hasArgument(KEY_SCAN_RESULT)) {
            log("failed to parse scan result,invalid argument.")
            return null
        }
        val json = call.argument<String>(KEY_SCAN_RESULT)
        val scanResult = Gson().fromJson(json, NativeScanResult::class.java)
        return NativeScanHandler.checkScanResult(scanResult.mac)
    }

    /**
     * The JSON is decoded into NativeBleDevice and turned into the library's BTDeviceInfo through
     * toDevice.
     */
    private fun parseDeviceInfo(@NonNull call: MethodCall, @NonNull result: Result): BTDeviceInfo? {
        if (!call.hasArgument(KEY_DEVICE_INFO)) {
            log("failed to parse device info,invalid argument.")
            return null
        }
        val json = call.argument<String>(KEY_DEVICE_INFO)
        val bleDevice = Gson().fromJson(json, NativeBleDevice::class.java)
        return bleDevice.toDevice()
    }

    /**
     * Each decoded device is added to NativeSyncHandler in list order. A missing key only logs and
     * adds nothing.
     */
    private fun parseDevices(@NonNull call: MethodCall){
        if (!call.hasArgument(KEY_DEVICES)) {
            log("failed to parse devices,invalid argument.")
            return
        }

        val json = call.argument<String>(KEY_DEVICES)
        // TypeToken keeps the element type, which is erased at runtime. Without it, Gson would
        // return generic maps instead of NativeBleDevice objects.
        val bleDevices = Gson().fromJson(json, object : TypeToken<List<NativeBleDevice>>() {}.type) as List<NativeBleDevice>
        for (bleDevice in bleDevices){
            NativeSyncHandler.addDevice(bleDevice.toDevice())
        }
    }

    /**
     * Returns null when the key is absent, and also when it is present with a null value.
     */
    private fun parseFilePath(@NonNull call: MethodCall): String?{
        if (!call.hasArgument(KEY_FILE_PATH)) {
            log("failed to parse file path,invalid argument.")
            return null
        }
        return call.argument<String>(KEY_FILE_PATH)
    }

    // 分享文件
    private fun shareFile(mac: String): Boolean {
        // Answers true once an exported file exists and the share has been started. The share
        // call's own result is not checked.
        val logFile = NativeSyncHandler.exportFile(mac)
        if (logFile != null) {
            AppUtils.share(activity, logFile, 100)
            return true
        } else {
            return false
        }
    }

    /**
     * Both the settingInfo and the deviceInfo keys must be present. Either one missing returns
     * null, which PushSetting turns into a failed response.
     */
    private fun parseSettingInfo(@NonNull call: MethodCall, @NonNull result: Result): BTDeviceSyncSetting? {
        if (!call.hasArgument(KEY_SETTING_INFO)) {
            log("failed to parse setting info,invalid argument.")
            return null
        }
        val info = parseDeviceInfo(call, result)
        if (info == null) {
            log("failed to parse setting info,no deice.")
            return null
        }
        val json = call.argument<String>(KEY_SETTING_INFO)
        val nativeSetting = Gson().fromJson(json, NativeSetting::class.java)
        val setting = NativeTool.toSetting(nativeSetting, info)
        // The MAC is copied from the parsed device, so the setting always targets that device. A
        // null result from toSetting skips this step and is returned as null.
        setting?.deviceMac = info.macAddress
        return setting
    }

    /**
     * A message that is missing or null leads WriteLog to answer with an empty string.
     */
    private fun parseLogMessage(@NonNull call: MethodCall, @NonNull result: Result): String?{
        if (!call.hasArgument(KEY_LOG_MESSAGE)) {
            log("failed to parse log message,invalid argument.")
            return null
        }
        return call.argument<String>(KEY_LOG_MESSAGE)
    }

    private fun parseDataReport(@NonNull call: MethodCall): DataReport? {
        if (!call.hasArgument(KEY_DATA_REPORT)) {
            log("failed to parse file path,invalid argument.")
            return null
        }
        val json = call.argument<String>(KEY_DATA_REPORT)
        // Gson fills in the fields it reads, so the report starts out with its declared defaults
        // (warning levels and bounds) for the keys that Dart leaves out.
        return GsonBuilder().registerTypeAdapter(DataReport::class.java, InstanceCreator {
            // This creator supplies the starting instance for each parse, so fields that are
            // absent from the JSON keep the values it sets or the declared defaults.
            DataReport("", "", "", 0, 0.0, 0.0, 0.0, items = emptyList())
        }).create().fromJson(json, DataReport::class.java)
    }

    /**
     * The message is redacted with LogPrivacy before the library appends it to its log, and the
     * reply is always true.
     */
    private fun writeLog(message: String): Boolean {
        AHDevicePlugin.getInstance().appendlog(LogPrivacy.redactForDisk(message))
        return true
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The activity is assigned here and on reattach after a configuration change. Methods that
        // use it, like MoveToBackground, sharing and opening settings, throw
        // UninitializedPropertyAccessException if called before the first attach.
        activity = binding.activity;
    }

    /**
     * The activity field keeps its old reference until onReattachedToActivityForConfigChanges
     * replaces it.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        log("Not yet implemented")
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // The new activity from the configuration change replaces the old one, so later sharing
        // and settings calls use the current window.
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        log("Not yet implemented")
    }
}
