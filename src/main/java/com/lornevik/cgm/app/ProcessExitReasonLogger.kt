/*
 * Writes one log line describing why this app's process last ended, using the exit history Android
 * keeps from API 30 on. logLastExitIfAny is the public entry point: it returns early on older
 * devices and catches any failure so that a logging problem cannot escape to the caller.
 * logLastExitApi30 reads the history and formats the fields, and exitReasonToString turns the
 * platform reason code into readable text.
 */
package com.lornevik.cgm.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import com.lornevik.cgm.utils.AppUtils
import com.lornevik.cgm.utils.FileLogger

object ProcessExitReasonLogger {
    fun logLastExitIfAny(context: Context) {
        // getHistoricalProcessExitReasons and ApplicationExitInfo do not exist below API 30 (R),
        // so nothing is logged there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return
        }
        // Reading the history or building the line can throw; the exception's class name and
        // message are written to the log in place of the exit record.
        try {
            logLastExitApi30(context)
        } catch (e: Exception) {
            FileLogger.writeLog(
                "#App.LastExit read_error=${e.javaClass.simpleName}:${e.message} ${AppUtils.getVersionTag(context)}"
            )
        }
    }

    private fun logLastExitApi30(context: Context) {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Passing pid 0 asks for records from any process of this package, and the list is capped
        // at 3 entries.
        val exitInfos: List<ApplicationExitInfo> = manager.getHistoricalProcessExitReasons(
            context.packageName,
            0,
            3
        )
        // The platform lists the newest exit first, so only that one is logged; an empty history
        // logs nothing.
        val last = exitInfos.firstOrNull() ?: return
        val reason = exitReasonToString(last.reason)
        val timestamp = last.timestamp
        // Newlines become spaces so that the entry stays on one log line, and the text is cut to
        // 240 characters; a null description becomes an empty string.
        val desc = last.description?.replace("\n", " ")?.take(240).orEmpty()
        // Below API 31 (S) importance is reported as 0 rather than read from the record.
        val importance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) last.importance else 0
        FileLogger.writeLog(
            "#App.LastExit reason=$reason timestamp=$timestamp importance=$importance desc=$desc ${AppUtils.getVersionTag(context)}"
        )
    }

    /**
     * Codes with no branch fall through to "CODE_" plus the number, so a reason of 99 is logged as
     * "CODE_99".
     */
    private fun exitReasonToString(reason: Int): String {
        return when (reason) {
            ApplicationExitInfo.REASON_UNKNOWN -> "UNKNOWN"
            ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
            ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
            ApplicationExitInfo.REASON_CRASH -> "CRASH"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
            ApplicationExitInfo.REASON_ANR -> "ANR"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
            ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
            ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
            ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
            ApplicationExitInfo.REASON_OTHER -> "OTHER"
            ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
            ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
            ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGED"
            else -> "CODE_$reason"
        }
    }
}
