/*
 * Sends error and info messages to logcat after passing them through the same
 * LogPrivacy.redactForDisk that the log files use.
 */
package com.lornevik.cgm.utils

import android.util.Log

/**
 * Logcat wrapper: messages are redacted with [LogPrivacy] first, as device dumps may carry keys.
 */
object SecureLog {

    fun e(tag: String, msg: String) {
        Log.e(tag, LogPrivacy.redactForDisk(msg))
    }

    fun e(tag: String, msg: String, tr: Throwable) {
        Log.e(tag, LogPrivacy.redactForDisk(msg), tr)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, LogPrivacy.redactForDisk(msg))
    }
}
