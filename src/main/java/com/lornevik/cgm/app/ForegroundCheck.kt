/*
 * Tracks app visibility through activity lifecycle callbacks and, on each transition, switches BLE
 * scan mode, the background monitoring service and the glucose notification. Two signals are kept:
 * the count of started activities (foreground when it leaves 0, background when it returns to 0)
 * and isForeground, which is set on resume but cleared only by a check 500 ms after a pause.
 * Because of that delay, moving between activities does not make isForeground flicker. The
 * callbacks read AppHolder.context, so AppHolder.init must run before any activity starts.
 */
package com.lornevik.cgm.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import com.lornevik.cgm.plugin.NativeSyncHandler
import com.lornevik.cgm.service.BleForegroundServiceController
import com.lornevik.cgm.service.BleMonitoringNotificationManager
import com.lornevik.cgm.utils.AppUtils
import com.lornevik.cgm.utils.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ForegroundCheck : Application.ActivityLifecycleCallbacks {

    /**
     * Number of activities between onStart and onStop; lifecycle callbacks run on the main thread,
     * so it is not synchronized.
     */
    private var count = 0
    private const val CHECK_DELAY = 500
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Pending delayed check; it is replaced on each pause and removed on resume, so at most one is
     * queued.
     */
    private var check: Runnable? = null
    private var paused: Boolean = true
    var currentActivity: Activity? = null
    /**
     * 前后台判断 页面激活状态监听
     */
    fun init(app: Application) {
        app.registerActivityLifecycleCallbacks(this)
    }

    private fun runBackground(block: suspend CoroutineScope.() -> Unit) {
        AppHolder.appScope.launch(Dispatchers.IO, block = block)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityPaused(activity: Activity) {
        paused = true
        check?.let { handler.removeCallbacks(it) }
        // Runs 500 ms later. If A pauses and B resumes within that time, paused is false again and
        // isForeground stays true.
        check = Runnable {
            if (isForeground && paused) {
                isForeground = false
                NativeSyncHandler.applyBleScanModeForLifecycle("activityPaused")
            }
        }.also { handler.postDelayed(it, CHECK_DELAY.toLong()) }
        FileLogger.writeAppLog(
            ">> onActivityPaused.ScreenOffOrBlur keep=${BleForegroundServiceController.shouldKeepMonitoring()}"
        )
        // Called on every pause, not only when the app leaves the foreground, so screen-off or
        // losing focus with the activity still started also reaches these calls.
        BleForegroundServiceController.ensureRunningOnBackground("activityPaused")
        BleMonitoringNotificationManager.repostLastGlucoseIfAny(AppHolder.context)
        NativeSyncHandler.attemptBackgroundReconnect("activityPaused")
    }

    override fun onActivityResumed(activity: Activity) {
        paused = false
        isForeground = true
        check?.let { handler.removeCallbacks(it) }
        NativeSyncHandler.applyBleScanModeForLifecycle("activityResumed")
        BleMonitoringNotificationManager.cancelGlucose(AppHolder.context)
        BleForegroundServiceController.retryPendingStartIfNeeded(AppHolder.context)
        BleForegroundServiceController.refreshMonitoringNotification(AppHolder.context)
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
        // count is checked before it is incremented, so this branch runs only on the 0 to 1
        // transition.
        if (count == 0) { // run on foreground
            val context = AppHolder.context
            FileLogger.writeAppLog(">> onActivityStarted.Foreground ${AppUtils.getVersionTag(context)}")
            NativeSyncHandler.applyBleScanModeForLifecycle("activityStarted")
            BleMonitoringNotificationManager.cancelGlucose(AppHolder.context)
            BleForegroundServiceController.refreshMonitoringNotification(AppHolder.context)
        }
        count++
    }

    override fun onActivityStopped(activity: Activity) {
        // Decremented first, so the branch runs on the 1 to 0 transition; the next activity's
        // onStart comes before the old one's onStop, so switching activities never reaches 0.
        count--
        if (count == 0) { // run on background
            val context = AppHolder.context
            FileLogger.writeAppLog(">> onActivityStopped.Background ${AppUtils.getVersionTag(context)}")
            NativeSyncHandler.applyBleScanModeForLifecycle("activityStopped")
            BleForegroundServiceController.ensureRunningOnBackground("activityStopped")
            BleMonitoringNotificationManager.repostLastGlucoseIfAny(AppHolder.context)
            NativeSyncHandler.attemptBackgroundReconnect("activityStopped")
        }
    }

    // === 核心逻辑区 ===

    // 是否处于前台（resumed 时置为 true，paused 延迟检查后置为 false）
    var isForeground: Boolean = false
        private set

    // 判断是否前台可见
    fun isActivityVisible(): Boolean = count > 0

    // 是否为真正后台（所有 Activity 未启动）
    val isTrueBackground: Boolean get() = count <= 0

    // 判断是否锁屏（仅在 visible 为 true 时有效）
    val isScreenLocked: Boolean get() {
        // Returns false whenever no activity is started, even with the screen off.
        return isActivityVisible() && !isScreenInteractive()
    }

    // 是否亮屏（可交互）
    fun isScreenInteractive(): Boolean {
        val pm = AppHolder.context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isInteractive
    }
}
