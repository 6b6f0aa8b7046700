/*
 * Recovers the BLE link in the background, but only in the main process. attemptAsync checks the
 * process and posts attempt to the main looper after a delay. attempt is synchronized on the
 * object, so its gates and the shared lastAttemptAtMs timestamp are checked by one caller at a
 * time. ensureMonitorDevicesLoaded keeps the SDK device cache and BleMonitorDeviceStore in step. A
 * non-empty SDK cache overwrites the stored list; otherwise the stored list is pushed into the
 * SDK. Every return from attempt is logged with the gate or path that decided it.
 */
package com.lornevik.cgm.plugin

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pridevan.plugin.ble.AHDevicePlugin
import com.lornevik.cgm.app.AppHolder
import com.lornevik.cgm.service.BleForegroundServiceController
import com.lornevik.cgm.utils.FileLogger
import com.lornevik.cgm.utils.ProcessUtils

/**
 * BLE后台恢复入口
 *
 * 主进程门禁 → 节流 → 绑定中跳过 → 加载设备 → 启动前台服务
 * → 蓝牙可用检查 → 后台重连，失败则 startSync。
 */
object BleReconnectBootstrap {

    /**
     * Throttle window: an attempt that starts less than 3,000 ms after the last recorded one is
     * dropped. For example, a last attempt at 10,000 and a new one at 12,500 gives 2,500 < 3,000,
     * so attempt returns false.
     */
    private const val MIN_INTERVAL_MS = 3_000L

    /**
     * Zero means there has been no attempt yet, so the first call always passes the throttle. It
     * is read and written only inside the synchronized attempt.
     */
    @Volatile
    private var lastAttemptAtMs: Long = 0L

    /**
     * Bound to the main looper, so every attempt posted by attemptAsync runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 在主线程延迟执行 [attempt]，仅限主进程
     *
     * @param deferMs 延迟毫秒数，负数按0处理
     */
    fun attemptAsync(
        reason: String,
        context: Context = AppHolder.context,
        deferMs: Long = 0L,
    ) {
        // The process check happens before posting, so a call from another process never queues
        // anything.
        if (!ProcessUtils.isMainProcess(context)) {
            FileLogger.writeAppLog("#BleReconnectBootstrap.Skip >> reason=$reason,notMainProcess")
            return
        }
        mainHandler.postDelayed({ attempt(reason, context) }, deferMs.coerceAtLeast(0))
    }

    @Synchronized
    fun attempt(reason: String, context: Context = AppHolder.context): Boolean {
        val app = context.applicationContext

        // 节流
        val now = System.currentTimeMillis()
        if (lastAttemptAtMs > 0 && now - lastAttemptAtMs < MIN_INTERVAL_MS) {
            FileLogger.writeAppLog("#BleReconnectBootstrap.Skip >> reason=$reason,minInterval")
            return false
        }
        // The timestamp is set before the bind, device and Bluetooth gates. An attempt skipped by
        // any of them still starts a new 3 s window.
        lastAttemptAtMs = now
        FileLogger.writeAppLog("#BleReconnectBootstrap.Attempt >> reason=$reason")

        // 门禁：绑定事务中跳过
        if (NativeBindHandler.hasAnyBindRequest()) {
            FileLogger.writeAppLog("#BleReconnectBootstrap.Skip >> reason=$reason,bindInProgress")
            return false
        }

        val monitorCount = ensureMonitorDevicesLoaded(reason, app)
        if (monitorCount <= 0) {
            FileLogger.writeAppLog("#BleReconnectBootstrap.Skip >> reason=$reason,noDevices")
            return false
        }

        // 先确保前台服务，蓝牙未打开时也启动
        BleForegroundServiceController.startIfMonitoring(app, "bootstrap.$reason")

        // The foreground service has already been requested by this point. With Bluetooth off, the
        // attempt ends with false and does not stop that service.
        if (!AHDevicePlugin.getInstance().isBluetoothAvailable()) {
            FileLogger.writeAppLog("#BleReconnectBootstrap.Skip >> reason=$reason,btOff,fgsStarted")
            return false
        }

        if (NativeSyncHandler.attemptBackgroundReconnect("bootstrap.$reason")) {
            FileLogger.writeAppLog(
                "#BleReconnectBootstrap.Done >> reason=$reason,path=keepAlive,devices=$monitorCount"
            )
            return true
        }

        // Fallback used when the background reconnect returns false; the result of startSync
        // becomes the result of attempt.
        val started = NativeSyncHandler.startSync(true)
        FileLogger.writeAppLog(
            "#BleReconnectBootstrap.Done >> reason=$reason,path=startSync,started=$started,devices=$monitorCount"
        )
        return started
    }

    /**
     * 加载监控设备：优先从SDK内存（并替换磁盘记录），否则从磁盘恢复到SDK
     *
     * @return 最终SDK缓存内设备数
     */
    fun ensureMonitorDevicesLoaded(
        reason: String,
        context: Context = AppHolder.context,
    ): Int {
        val sdk = AHDevicePlugin.getInstance()
        val fromSdk = sdk.deviceCaches
        // A non-empty SDK cache wins: the stored list is replaced with it and disk is not read.
        if (!fromSdk.isNullOrEmpty()) {
            BleMonitorDeviceStore.replaceAllFromCaches(fromSdk, context)
            FileLogger.writeAppLog(
                "#BleReconnectBootstrap.Load >> reason=$reason,fromSdk=${fromSdk.size}"
            )
            return fromSdk.size
        }

        val fromDisk = BleMonitorDeviceStore.load(context)
        if (fromDisk.isEmpty()) {
            FileLogger.writeAppLog("#BleReconnectBootstrap.Load >> reason=$reason,stored=0")
            return 0
        }

        // Counts only the devices the SDK accepted; a false from addDevice is neither counted nor
        // logged.
        var added = 0
        fromDisk.forEach { model ->
            // 把磁盘设备写入SDK
            if (sdk.addDevice(BleMonitorDeviceStore.toBTDevice(model))) {
                added++
                FileLogger.writeAppLog(
                    "#BleReconnectBootstrap.RestoreDevice >> reason=$reason," +
                        "mac=${model.mac.takeLast(4)},broadcast=${model.broadcastId.takeLast(4)}"
                )
            }
        }
        FileLogger.writeAppLog(
            "#BleReconnectBootstrap.Load >> reason=$reason,stored=${fromDisk.size},added=$added"
        )
        // Returns the SDK's own cache size after the restore, which can differ from added. added
        // is used only when the cache is null.
        return sdk.deviceCaches?.size ?: added
    }
}
