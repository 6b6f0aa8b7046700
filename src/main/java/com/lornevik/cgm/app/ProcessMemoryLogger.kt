/*
 * Receives memory callbacks from Android and turns selected ones into log lines tagged with the
 * app version. Each signal has its own timestamp in lastLoggedAt, so a signal that repeats within
 * three minutes is skipped while a different level can still log. onLowMemory uses the reserved
 * key -1, and trim levels use their own values as keys, so the two never collide.
 * AppHolder.context must be usable whenever a callback fires, because it is read to build the
 * version tag.
 */
package com.lornevik.cgm.app

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import com.lornevik.cgm.utils.AppUtils
import com.lornevik.cgm.utils.FileLogger
import java.util.concurrent.ConcurrentHashMap

/**
 * Logs process memory pressure signals from the OS.
 */
object ProcessMemoryLogger : ComponentCallbacks2 {
    /**
     * Maps each signal key to the wall-clock time of its last log entry; the concurrent map
     * tolerates callbacks arriving on different threads.
     */
    private val lastLoggedAt = ConcurrentHashMap<Int, Long>()
    /**
     * The throttle window is 3 × 60 × 1000 = 180,000 ms.
     */
    private const val THROTTLE_MS = 3 * 60 * 1000L

    private const val LOW_MEMORY_KEY = -1
    /**
     * Trim levels outside this set, including RUNNING_MODERATE and RUNNING_LOW, are ignored by
     * onTrimMemory.
     */
    private val KEY_LEVELS = setOf(
        ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL,
        ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN,
        ComponentCallbacks2.TRIM_MEMORY_BACKGROUND,
        ComponentCallbacks2.TRIM_MEMORY_MODERATE,
        ComponentCallbacks2.TRIM_MEMORY_COMPLETE
    )

    override fun onConfigurationChanged(newConfig: Configuration) {
        // no-op
    }

    override fun onLowMemory() {
        val now = System.currentTimeMillis()
        val last = lastLoggedAt[LOW_MEMORY_KEY] ?: 0L
        // A key with no entry counts as last logged at time 0, so its first signal always passes;
        // a second signal 60,000 ms later is dropped because 60,000 < 180,000.
        if (now - last < THROTTLE_MS) return
        lastLoggedAt[LOW_MEMORY_KEY] = now
        val versionTag = AppUtils.getVersionTag(AppHolder.context)
        FileLogger.writeLog("#App.LowMemory $versionTag")
    }

    override fun onTrimMemory(level: Int) {
        if (level !in KEY_LEVELS) return
        val now = System.currentTimeMillis()
        val last = lastLoggedAt[level] ?: 0L
        if (now - last < THROTTLE_MS) return
        // The timestamp is stored before the write, so the throttle holds even if writing the log
        // fails.
        lastLoggedAt[level] = now
        val versionTag = AppUtils.getVersionTag(AppHolder.context)
        FileLogger.writeLog("#App.TrimMemory level=${trimLevelName(level)} raw=$level $versionTag")
    }

    private fun trimLevelName(level: Int): String {
        return when (level) {
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> "RUNNING_MODERATE"
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> "RUNNING_LOW"
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> "RUNNING_CRITICAL"
            ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> "UI_HIDDEN"
            ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> "BACKGROUND"
            ComponentCallbacks2.TRIM_MEMORY_MODERATE -> "MODERATE"
            ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> "COMPLETE"
            else -> "UNKNOWN"
        }
    }
}
