/*
 * Becomes the process-wide default uncaught-exception handler the first time the object is
 * accessed, and calling the empty init() early is what forces that access. Each crash is rendered
 * as a text block with time, device model, version tag, process, thread and stack trace.
 */
package com.lornevik.cgm.utils

import android.os.Build
import com.lornevik.cgm.app.AppHolder
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes uncaught exceptions to the crash log, then passes them on to the previous default handler.
 */
object CrashHandler : Thread.UncaughtExceptionHandler {

    private var dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.ENGLISH)

    /**
     * Property initializers run before the init block, so this captures the earlier default
     * handler before it is replaced. Reversing the order would capture this object itself and
     * recurse on every crash.
     */
    private val uncaughtExceptionHandler: Thread.UncaughtExceptionHandler? =
        Thread.getDefaultUncaughtExceptionHandler()

    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        throwable.printStackTrace()
        StringBuilder().apply {
            append("\n\n\n")
            append("Date: ").append(currentTime()).append("\n")
            append("========").append("MODEL:" + Build.MODEL).append("\n")
            append("========").append(AppUtils.getVersionTag(AppHolder.context)).append("\n")
            append("========")
                .append("Process:" + ProcessUtils.currentProcessName(AppHolder.context)).append("\n")
            append("========").append("Thread:" + Thread.currentThread().name).append("\n")
            append("Stacktrace:").append("\n\n")
            append(with(StringWriter()) {
                val printWriter = PrintWriter(this)
                throwable.printStackTrace(printWriter)
                // The trace text is read out of the StringWriter before the PrintWriter wrapping
                // it is closed.
                toString().also { printWriter.close() }
            })
            append("===========").append("\n\n\n")
            FileLogger.writeCrash(toString())
        }
        // When there was no earlier handler, forwarding is skipped.
        uncaughtExceptionHandler?.uncaughtException(thread, throwable)
    }

    fun init() {
    } // to initialize

    private fun currentTime(): String = dateFormat.format(Date())
}
