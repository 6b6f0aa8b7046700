/*
 * Restores BLE monitoring after boot, locked boot or an app update, without the user opening the
 * app. onReceive goes on only for those three actions, in the main process, when the saved device
 * store is not empty. It then loads the monitor devices, starts the foreground service if
 * monitoring is on, and schedules a reconnect attempt after 2500 ms, all tagged "boot.<action>".
 * If any of these steps throws, it falls back to starting BleForegroundService directly with
 * bootstrap extras.
 */
package com.lornevik.cgm.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lornevik.cgm.plugin.BleMonitorDeviceStore
import com.lornevik.cgm.plugin.BleReconnectBootstrap
import com.lornevik.cgm.service.BleForegroundService
import com.lornevik.cgm.service.BleForegroundServiceController
import com.lornevik.cgm.utils.FileLogger
import com.lornevik.cgm.utils.ProcessUtils

/**
 * 开机 / App 升级后恢复 BLE 监测 + 尝试已保存设备自动重连（不依赖用户打开 App）。
 */
class BleBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: ""
        val isBootAction = action == Intent.ACTION_BOOT_COMPLETED ||
            action == Intent.ACTION_LOCKED_BOOT_COMPLETED ||
            action == Intent.ACTION_MY_PACKAGE_REPLACED
        if (!isBootAction) return
        if (!ProcessUtils.isMainProcess(context)) return
        if (!BleMonitorDeviceStore.hasDevices(context)) {
            FileLogger.writeAppLog("#BleBootReceiver.Skip >> action=$action,noStoredDevices")
            return
        }
        // goAsync keeps the broadcast pending past the end of onReceive, and finish in the finally
        // block releases it on both the success and the failure path.
        val pending = goAsync()
        FileLogger.writeAppLog("#BleBootReceiver >> action=$action")
        try {
            BleReconnectBootstrap.ensureMonitorDevicesLoaded("boot.$action", context)
            BleForegroundServiceController.startIfMonitoring(context, "boot.$action")
            BleReconnectBootstrap.attemptAsync("boot.$action", context, 2500L)
        } catch (e: Exception) {
            FileLogger.writeAppLog("#BleBootReceiver.Fail >> $e")
            try {
                // The fallback asks the service itself to bootstrap and passes the same reason
                // string as the normal path.
                context.startForegroundService(
                    Intent(context, BleForegroundService::class.java).apply {
                        this.action = BleForegroundService.ACTION_START
                        putExtra(BleForegroundService.EXTRA_BOOTSTRAP, true)
                        putExtra(BleForegroundService.EXTRA_BOOTSTRAP_REASON, "boot.$action")
                    }
                )
            } catch (e2: Exception) {
                FileLogger.writeAppLog("#BleBootReceiver.StartService.Fail >> $e2")
            }
        } finally {
            pending.finish()
        }
    }
}
