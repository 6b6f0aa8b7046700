/*
 * Reads the running process's name and compares it with the package name to tell whether this is
 * the app's main process. From API 28 the name comes from the static getProcessName that the
 * application class inherits. Below that it is found by matching the current pid in
 * ActivityManager's list of running app processes.
 */
package com.lornevik.cgm.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import androidx.multidex.MultiDexApplication

/**
 * 进程工具
 */
object ProcessUtils {

    /**
     * 判断当前进程是不是主进程
     */
    fun isMainProcess(context: Context): Boolean {
        val processName: String = currentProcessName(context)
        return context.packageName == processName
    }

    /**
     * 获取当前进程的名字
     */
    fun currentProcessName(context: Context): String {
        // Stays empty if no entry matches, and isMainProcess then returns false.
        var currentProcessName = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            currentProcessName = MultiDexApplication.getProcessName()
        } else {
            val currentProcessId = android.os.Process.myPid()
            val activityManager = context
                .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (process in activityManager.runningAppProcesses) {
                if (process.pid == currentProcessId) currentProcessName = process.processName
            }
        }
        return currentProcessName
    }
}
