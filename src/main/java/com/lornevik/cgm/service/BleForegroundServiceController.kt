/*
 * Decides whether the BLE foreground service should run and keeps its notifications current from
 * SDK and app events. startIfMonitoring starts the service only while AHDevicePlugin's device
 * cache or BleMonitorDeviceStore holds a device. It remembers the reason of a failed start so that
 * retryPendingStartIfNeeded can repeat it later. The service sets serviceRunning itself; that flag
 * gates status posts and picks grouped or companion notifications for glucose readings. The
 * FromAppHolder variants take AppHolder's context, so callers without a Context can use them.
 */
package com.lornevik.cgm.service

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.pridevan.plugin.ble.AHDevicePlugin
import com.pridevan.plugin.ble.data.BTConnectState
import com.lornevik.cgm.app.AppHolder
import com.lornevik.cgm.app.ForegroundCheck
import com.lornevik.cgm.plugin.BleMonitorDeviceStore
import com.lornevik.cgm.plugin.model.BloodSugarData
import com.lornevik.cgm.utils.FileLogger

/**
 * Keeps [BleForegroundService] running while devices are monitored and keeps its notifications
 * current.
 */
object BleForegroundServiceController {

    /** Set by the service while it is in the foreground. */
    @Volatile
    internal var serviceRunning = false

    /** Reason of a start that failed (e.g. not allowed from the background), retried on resume. */
    @Volatile
    private var pendingStartReason: String? = null

    /** Monitoring goes on while the SDK or the stored list holds a device. */
    fun shouldKeepMonitoring(): Boolean =
        !AHDevicePlugin.getInstance().deviceCaches.isNullOrEmpty() ||
            BleMonitorDeviceStore.hasDevices()

    /**
     * A device counts by its MAC, or by its broadcast ID when the MAC is null or blank, and
     * entries with neither are skipped. A null cache gives false through the == true comparison.
     */
    internal fun isAnyConnected(): Boolean =
        AHDevicePlugin.getInstance().deviceCaches?.any { info ->
            val mac = info.macAddress?.takeIf { it.isNotBlank() } ?: info.broadcastID
            !mac.isNullOrBlank() &&
                AHDevicePlugin.getInstance().checkConnectState(mac) == BTConnectState.ConnectSuccess
        } == true

    /**
     * Returns without touching pendingStartReason when nothing is monitored, so an earlier failed
     * reason stays stored.
     */
    fun startIfMonitoring(context: Context, reason: String) {
        if (!shouldKeepMonitoring()) return
        try {
            context.startForegroundService(
                Intent(context, BleForegroundService::class.java)
                    .setAction(BleForegroundService.ACTION_START)
            )
            // A successful start drops any earlier failed reason, leaving
            // retryPendingStartIfNeeded nothing to repeat.
            pendingStartReason = null
        } catch (e: Exception) {
            // Android 12+ refuses foreground service starts from the background.
            pendingStartReason = reason
            FileLogger.writeAppLog("#BleFgs.Start.Fail >> reason=$reason,$e")
        }
    }

    fun ensureRunningOnBackground(reason: String) {
        startIfMonitoring(AppHolder.context, reason)
    }

    /**
     * Takes and clears the reason before retrying, and a failed retry stores it again with one
     * more prefix. Example: reason boot failing twice ends up stored as retry.retry.boot.
     */
    fun retryPendingStartIfNeeded(context: Context) {
        val reason = pendingStartReason ?: return
        pendingStartReason = null
        startIfMonitoring(context, "retry.$reason")
    }

    fun refreshMonitoringNotification(context: Context) {
        postBleStatus(context, isAnyConnected())
    }

    /** Stops the service once nothing is monitored, otherwise refreshes its notification. */
    fun refreshFromAppHolder(reason: String) {
        val context = AppHolder.context
        if (shouldKeepMonitoring()) {
            postBleStatus(context, isAnyConnected())
            return
        }
        FileLogger.writeAppLog("#BleFgs.Stop >> reason=$reason,noDevices")
        // Dropping the pending reason keeps a later retry from trying to restart the service that
        // is being stopped here.
        pendingStartReason = null
        context.stopService(Intent(context, BleForegroundService::class.java))
        BleMonitoringNotificationManager.cancelAll(context)
    }

    /**
     * Posts the caller's connected value as is instead of asking the SDK through isAnyConnected,
     * and posts nothing unless the service is running.
     */
    fun updateConnectionFromAppHolder(connected: Boolean, reason: String) {
        postBleStatus(AppHolder.context, connected)
    }

    /**
     * Saves the reading and shows it in the glucose notification while the app is in the
     * background. [chartPhaseGate] keeps only readings on a new 3-minute chart phase.
     */
    fun onGlucoseReceived(context: Context, data: BloodSugarData, chartPhaseGate: Boolean) {
        // With the gate on, a reading the manager rejects for its chart phase is dropped before
        // anything is saved or posted. With the gate off, every reading is saved.
        if (chartPhaseGate &&
            !BleMonitoringNotificationManager.shouldAcceptNativeChartPhaseGlucose(context, data.utc)
        ) return
        BleMonitoringNotificationManager.saveGlucoseSnapshot(context, data)
        // The glucose value is shown in the notification only while the app is not in the
        // foreground.
        val showGlucose = !ForegroundCheck.isForeground
        // While the service runs, the grouped notifications are posted with a freshly checked
        // connection state. Otherwise the companion notifications are posted, and they take no
        // connection state.
        if (serviceRunning) {
            BleMonitoringNotificationManager.postGroupedMonitoringNotifications(
                context, isAnyConnected(), showGlucose
            )
        } else {
            BleMonitoringNotificationManager.postCompanionNotifications(context, showGlucose)
        }
    }

    fun onGlucoseFromAppHolder(data: BloodSugarData, chartPhaseGate: Boolean) {
        onGlucoseReceived(AppHolder.context, data, chartPhaseGate)
    }

    /**
     * Only the service's status notification id is updated, and only while the service runs, so no
     * status notification is re-posted after the service is gone.
     */
    private fun postBleStatus(context: Context, connected: Boolean) {
        if (!serviceRunning) return
        context.getSystemService(NotificationManager::class.java)?.notify(
            BleMonitoringNotificationManager.NOTIFICATION_ID_BLE,
            BleMonitoringNotificationManager.buildBleStatusNotification(context, connected)
        )
    }
}
