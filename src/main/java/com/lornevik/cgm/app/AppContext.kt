/*
 * Sets up app-wide state when the process starts: AppHolder is filled first, then exit-reason and
 * start logging, crash capture, lifecycle and memory callbacks and the Bluetooth receiver are
 * registered, and the BLE plugin is configured. In the main process only, a reconnect attempt is
 * scheduled 1.5 s later.
 */
package com.lornevik.cgm.app

import android.os.Handler
import android.os.Looper
import androidx.multidex.MultiDexApplication
import com.pridevan.plugin.ble.AHDevicePlugin
import com.pridevan.plugin.ble.data.BTScanIntervalConfig
import com.lornevik.cgm.plugin.BleReconnectBootstrap
import com.lornevik.cgm.receiver.BluetoothReceiver
import com.lornevik.cgm.utils.AppUtils
import com.lornevik.cgm.utils.CrashHandler
import com.lornevik.cgm.utils.FileHandler
import com.lornevik.cgm.utils.FileLogger
import com.lornevik.cgm.utils.ProcessUtils
import com.lornevik.cgm.utils.SecureLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

class AppContext : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        // 初始化上下文工具类
        SecureLog.e("BT-BLE", "App Start....")
        // ForegroundCheck's callbacks read AppHolder, so it is filled first; SupervisorJob keeps
        // one failed child coroutine from cancelling the rest of the app scope.
        AppHolder.init(this, CoroutineScope(SupervisorJob()))
        ProcessExitReasonLogger.logLastExitIfAny(this)
        // 启动日志
        FileLogger.writeLog("#App.Start ${AppUtils.getVersionTag(this)}")
        // 捕获异常
        CrashHandler.init()
        // 前后台监听
        ForegroundCheck.init(this)
        this.registerComponentCallbacks(ProcessMemoryLogger)
        // 注册蓝牙广播接收器
        BluetoothReceiver.register(this)

        // 蓝牙初始化配置，须在调用任何设备相关方法之前完成
        AHDevicePlugin.getInstance().initPlugin(this)
        AHDevicePlugin.getInstance().saveDebugMessage(true, FileHandler.bleLogPath(), AppUtils.getAppVersion(this))
        // 自定义扫描间隔：扫描 30 秒，暂停 3 秒
        val intervalConfig = BTScanIntervalConfig(true)
        intervalConfig.scanTime = 30000
        intervalConfig.pausesTime = 3000
        AHDevicePlugin.getInstance().setManagerConfig(intervalConfig)
        // 默认关闭扩展扫描
        AHDevicePlugin.getInstance().setExtensionsScan(false)
        // 重置协议数据
        AHDevicePlugin.getInstance().resetProtocol()
        // onCreate runs again in every process of the app, so this check keeps the reconnect out
        // of secondary processes.
        if (ProcessUtils.isMainProcess(this)) {
            // Posted so that onCreate returns first; the attempt then runs 1500 ms later on the
            // main thread.
            Handler(Looper.getMainLooper()).postDelayed({
                BleReconnectBootstrap.attempt("appStart")
            }, 1500)
        }
    }
}
