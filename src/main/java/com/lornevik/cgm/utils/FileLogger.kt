/*
 * Appends time-stamped, redacted lines to per-day files in the app, BLE and crash directories that
 * FileHandler supplies. Every public writer goes through the one synchronized append, which also
 * serializes use of the two shared SimpleDateFormat instances.
 */
package com.lornevik.cgm.utils

import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 日志落盘：app、BLE、crash 三类日志按天追加写入 FileHandler 给出的目录，写入前先脱敏。
 */
object FileLogger {

    /**
     * The day stamp is yyyyMMdd, so each prefix gets one new file per day, named like
     * app-yyyyMMdd.log.
     */
    private val dayFormat = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH)

    /** BLE log folder, listed by getLogFile. */
    fun writeLog(msg: String) = append(FileHandler.bleLogPath(), "app", msg)

    fun writeAppLog(msg: String) = append(FileHandler.appLogPath(), "app", msg)

    /** Written and closed before returning, so the report is on disk before the process dies. */
    fun writeCrash(msg: String) = append(FileHandler.crashPath(), "crash", msg)

    /**
     * Synchronized, so lines from different threads never interleave. Failures are printed, not
     * thrown.
     */
    @Synchronized
    private fun append(dir: String, prefix: String, msg: String) {
        try {
            // One Date serves both the file name and the line stamp, so a line's file and its
            // stamp always name the same day.
            val now = Date()
            // The writer is opened in append mode and closed by use after every line. A missing
            // directory makes the constructor throw, which the catch below absorbs.
            FileWriter(File(dir, "$prefix-${dayFormat.format(now)}.log"), true).use {
                it.write("${timeFormat.format(now)} ${LogPrivacy.redactForDisk(msg)}\n")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
