/*
 * Holds one shared partial wake lock during Bluetooth sync so the CPU stays awake. Every acquire
 * restarts a fifteen-minute timeout. release frees the lock early, but only if it is still held.
 */
package com.lornevik.cgm.service

import android.content.Context
import android.os.PowerManager
import com.lornevik.cgm.utils.FileLogger

object BleSyncWakeLock {
    private const val TAG = "VeridCGM:BleSync"
    private const val MAX_HOLD_MS = 15 * 60_000L
    /**
     * Created lazily on first acquire and reused afterwards. All access goes through synchronized
     * methods.
     */
    @Volatile private var wakeLock: PowerManager.WakeLock? = null

    @Synchronized
    fun acquire(context: Context) {
        val wl = wakeLock ?: run {
            val pm = context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG).apply {
                // Not reference counted, so a single release frees the lock however many times
                // acquire ran.
                setReferenceCounted(false)
                wakeLock = this
            }
        }
        // Release a held lock first so the timeout restarts.
        if (wl.isHeld) {
            try {
                wl.release()
            } catch (e: RuntimeException) {
            }
        }
        wl.acquire(MAX_HOLD_MS)
        FileLogger.writeAppLog("#BleSyncWakeLock.Acquire")
    }

    @Synchronized
    fun release() {
        val wl = wakeLock ?: return
        // Skipping an unheld lock avoids the exception release throws once the timeout has already
        // freed it.
        if (!wl.isHeld) return
        try {
            wl.release()
            FileLogger.writeAppLog("#BleSyncWakeLock.Release")
        } catch (e: RuntimeException) {
            FileLogger.writeAppLog("#BleSyncWakeLock.Release.Fail >> $e")
        }
    }
}
