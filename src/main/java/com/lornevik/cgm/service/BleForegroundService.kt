/*
 * A started foreground service that shows the BLE status notification and holds the sync wake lock
 * while it lives. Each start builds that notification from the current connection state, sets the
 * controller's serviceRunning flag and acquires the lock. Destroy clears the flag and releases the
 * lock. A stop intent tears the service down instead, and the bootstrap extra also launches a
 * reconnect attempt from inside the service.
 */
package com.lornevik.cgm.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.lornevik.cgm.plugin.BleReconnectBootstrap
import com.lornevik.cgm.utils.FileLogger

/**
 * BLE 监测前台服务（connectedDevice）：常驻通知 1001，持有同步唤醒锁。
 */
class BleForegroundService : Service() {

    companion object {
        const val ACTION_START = "com.lornevik.cgm.action.START_BLE_FOREGROUND"
        const val ACTION_STOP = "com.lornevik.cgm.action.STOP_BLE_FOREGROUND"
        const val EXTRA_BOOTSTRAP = "ble_bootstrap"
        const val EXTRA_BOOTSTRAP_REASON = "ble_bootstrap_reason"
    }

    /**
     * Start-only service: binding returns null, so it is driven through start intents alone.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action comes from swiping the status notification away.
        if (intent?.action == ACTION_STOP) {
            FileLogger.writeAppLog("#BleForegroundService.Stop >> reason=notificationDeleted")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // Channels are created before startForeground posts its notification on one of them.
        BleMonitoringNotificationManager.ensureChannels(this)
        startForeground(
            BleMonitoringNotificationManager.NOTIFICATION_ID_BLE,
            BleMonitoringNotificationManager.buildBleStatusNotification(
                this, BleForegroundServiceController.isAnyConnected()
            )
        )
        // The controller posts status and grouped notifications only while this is true, so it is
        // set once the foreground notification exists.
        BleForegroundServiceController.serviceRunning = true
        BleSyncWakeLock.acquire(this)
        // Started directly by the boot receiver after its bootstrap failed: run the bootstrap here.
        if (intent?.getBooleanExtra(EXTRA_BOOTSTRAP, false) == true) {
            BleReconnectBootstrap.attemptAsync(
                intent.getStringExtra(EXTRA_BOOTSTRAP_REASON) ?: "service", this
            )
        }
        // START_STICKY lets the system recreate the service after it is killed, with a null intent
        // when no start requests are pending; the null-safe checks then skip both the stop and the
        // bootstrap branches.
        return START_STICKY
    }

    /**
     * Clears the flag before anything else, so the controller stops posting status for a
     * notification that is going away.
     */
    override fun onDestroy() {
        BleForegroundServiceController.serviceRunning = false
        BleSyncWakeLock.release()
        FileLogger.writeAppLog("#BleForegroundService.Destroy")
        super.onDestroy()
    }
}
