/*
 * Gives handler subclasses shared helpers: coroutine launches on the app-wide scope, log-safe
 * device formatting, and redaction of lines sent to the SDK log. It also converts log files to
 * JSON strings, and formatFiles deletes files older than the retention period along the way.
 */
package com.lornevik.cgm.plugin

import com.pridevan.plugin.ble.AHDevicePlugin
import com.pridevan.plugin.ble.data.BTDeviceInfo
import com.google.gson.Gson
import com.lornevik.cgm.app.AppHolder
import com.lornevik.cgm.plugin.model.LogFile
import com.lornevik.cgm.utils.LogPrivacy
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class NativeEventHandler {
    /**
     * Retention in seconds: 7 × 24 × 60 × 60 = 604,800, which is seven days.
     */
    private var logRetainTime = 7 * 24 * 60 * 60L

    /**
     * Both launchers use AppHolder.appScope, so the work is tied to that scope rather than to the
     * caller. This one runs on IO; runMainThread uses Main.
     */
    fun runBackground(block: suspend CoroutineScope.() -> Unit) {
        AppHolder.appScope.launch(Dispatchers.IO, block = block)
    }

    fun runMainThread(block: suspend CoroutineScope.() -> Unit) {
        AppHolder.appScope.launch(Dispatchers.Main, block = block)
    }

    fun log(msg: String) {
    }

    /**
     * Only ':' is removed, so "aa-bb" becomes "AA-BB".
     */
    fun formatKey(key: String): String = key.replace(":", "").uppercase()

    fun formatInfo(info: BTDeviceInfo): String {
        return info.deviceName +
            ",Mac=${LogPrivacy.maskMac(info.macAddress)}" +
            ",rssi=${info.rssi}" +
            ",Adv=(redacted)"
    }

    fun logFile(msg: String) {
        // redact before disk write
        AHDevicePlugin.getInstance().appendlog(LogPrivacy.redactForDisk(msg))
    }

    /**
     * The result is ordered newest first. Files with the prefix are dropped after the expiry
     * check, so they are still deleted once they expire.
     */
    fun formatFiles(files: List<File>): List<String> {
        val gson = Gson()
        return files
            .sortedByDescending { it.lastModified() }
            .mapNotNull {
                // Both sides are in seconds. An expired file is deleted and left out of the result.
                if (getCurrentTimeInSeconds() - it.lastModified() / 1000 > logRetainTime) {
                    it.delete()
                    return@mapNotNull null
                }
                return@mapNotNull LogFile.transform(it)
            }
            .filter { !it.fileName.startsWith("FFFFFFFFFFFF", true) }
            .map { gson.toJson(it) }
            .toList()
    }

    fun formatFile(dataFile: File): String {
        return Gson().toJson(LogFile.transform(dataFile))
    }

    private fun getCurrentTimeInSeconds(): Long = System.currentTimeMillis() / 1000
}
